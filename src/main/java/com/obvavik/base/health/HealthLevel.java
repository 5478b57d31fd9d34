package com.obvavik.base.health;

/**
 * How thorough a health check is.
 */
public enum HealthLevel {

  /** Quick checks only: the services answer. */
  BASIC,
  /** The usual checks. */
  STANDARD,
  /** Thorough checks, that may take long. */
  FULL
}
