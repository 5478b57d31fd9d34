package com.obvavik.service;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.GenericBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.furi.URIPattern;
import org.slf4j.LoggerFactory;

/**
 * A defined service for the API.
 *
 */
public final class Service {

  /**
   * The current version as a number (see {@link #toVersion(String, int)}).
   */
  private static final int CURRENT_VERSION;

  static {
    // This fallback is kept when reading the version from the settings throws a
    // NullPointerException. The finally block ensures the final field is assigned exactly once on
    // either path.
    int version = 59000;
    try {
      version = toVersion(Settings.getObvaVikVersion(), 0);
    } catch (NullPointerException npe) {
      // ignore, the default version is kept
    } finally {
      CURRENT_VERSION = version;
    }
  }

  /**
   * The HTTP methods.
   */
  public enum HttpMethod {GET, PATCH, POST, PUT, DELETE}

  // ------------------------------------------------------------------------------------

  private final URIPattern        pattern;
  private final HttpMethod        method;
  private final Generator         generator;
  private final Map<String,String> parameters;
  private final List<String>       parametertunnels;

  /**
   * since, deprecated and obsolete hold numbers produced by toVersion, for example 59000 for
   * "5.9".
   */
  private final String     cacheControl;
  private final String     resourceId;
  private final int             since;
  private final int             deprecated;
  private final int             obsolete;

  /**
   * Creates a new service.
   *
   * @param builder The builder
   */
  Service(Builder builder) {
    this.pattern          = builder.pattern;
    this.method           = builder.method;
    this.generator        = builder.generator;
    this.cacheControl     = builder.cacheControl;
    this.parameters       = builder.parameters;
    this.parametertunnels = builder.parameterTunnels;
    this.resourceId       = builder.resourceId;
    this.since            = builder.since;
    this.deprecated       = builder.deprecated;
    this.obsolete         = builder.obsolete;
  }

  /**
   * @return The pattern of this service,
   */
  public URIPattern pattern() {
    return this.pattern;
  }

  /**
   * @return the HTTP method of this service.
   */
  public HttpMethod method() {
    return this.method;
  }

  /**
   * @return the generator that produces the service's response
   */
  public Generator generator() {
    return this.generator;
  }

  /**
   * @return the list of output types that this service uses
   */
  public List<OutputType> outputTypes() {
    // The output types come from the generator class's @Output annotation. A generator without
    // that annotation is treated as producing XML only.
    Output o = this.generator.getClass().getAnnotation(Output.class);
    if (o != null) {
      OutputType[] ot = o.types();
      return Arrays.asList(ot);
    }
    return List.of(OutputType.XML); // assume XML only
  }

  /**
   * @return the parameters that this service accepts.
   */
  public Map<String,String> parameters() {
    return this.parameters;
  }

  /**
   * @return the tunnels for the parameter that this service accepts.
   */
  public List<String> parameterTunnels() {
    return this.parametertunnels;
  }

  /**
   * @return the cache control settings for the service
   */
  public String getCacheControl() {
    return this.cacheControl;
  }

  /**
   * @return the ID for this service so its resource can be documented.
   */
  public String getResourceID() {
    return this.resourceId;
  }

  /**
   * @return the version since it was introduced
   */
  public String getSince() {
    return format(this.since);
  }

  /**
   * @return the version when it became deprecated
   */
  public String getDeprecated() {
    return format(this.deprecated);
  }

  /**
   * @return the version when it became obsolete
   */
  public String getObsolete() {
    return format(this.obsolete);
  }

  /**
   * Returns whether this service is available for the specified position in the documentation.
   * It returns false if the specified version is either below the API version when the method
   * was introduced or is above the API version when the method was removed (obsolete).
   *
   * @param version the version to check
   *
   * @return true if this method is available for the specified version.
   */
  public boolean isVersion(String version) {
    // A null or unparseable version falls back to the current version. The range is inclusive at
    // since and exclusive at obsolete: with since=59000 and obsolete=60000, "5.9" passes and "6.0"
    // does not.
    int v = toVersion(version, CURRENT_VERSION);
    return  v >= this.since
         && v <  this.obsolete;
  }

  /**
   * Returns whether this service was obsolete in the specified version
   *
   * @param version the version to check
   *
   * @return true if this method was obsolete at the specified version.
   */
  public boolean isObsolete(String version) {
    int v = toVersion(version, CURRENT_VERSION);
    return  v >=  this.obsolete;
  }

  /**
   * Returns whether this service is deprecated for the current API version.
   *
   * @return true if deprecated
   */
  public boolean isDeprecated() {
    // With the builder default of Integer.MAX_VALUE, this stays false for any real version.
    return CURRENT_VERSION >= this.deprecated;
  }

  /**
   * Returns whether this service is obsolete for the current API version.
   *
   * @return true if obsolete
   */
  public boolean isObsolete() {
    return CURRENT_VERSION >= this.obsolete;
  }

  /**
   * Returns whether this service is deprecated for the specified position in the documentation.
   * It returns false if the specified version is below the API version when the method became
   * deprecated.
   *
   * @param version the version to check
   *
   * @return true if deprecated at that specified version
   */
  public boolean isDeprecated(@Nullable String version) {
    // A null version means the current version.
    int v = toVersion(version, CURRENT_VERSION);
    return v >= this.deprecated;
  }

  /**
   * Returns whether this service is available since the specified position in the documentation.
   * It returns false if the specified version is below the API version when the method
   * was introduced.
   *
   * @param version the version to check
   *
   * @return true if introduced at that specified version
   */
  public boolean isSince(@Nullable String version) {
    int v = toVersion(version, CURRENT_VERSION);
    return v >= this.since;
  }

  @Override
  public String toString() {
    return this.pattern +" "+ this.method +" - "+ this.generator.getClass();
  }

  /**
   * Converts a version number into a number: 5.9 would be 59000.
   *
   * @param version  The version number to convert
   * @param fallback The integer to fallback with (numeric)
   *
   * @return the version as a number
   */
  public static int toVersion(@Nullable String version, int fallback) {
    if (version == null) return fallback;
    try {
      // Every character other than a digit or '.' is stripped first, so "v5.9" is read as "5.9". A
      // result that Float cannot parse, such as an empty string or "5.9.1", falls back with a
      // warning.
      String v = version.replaceAll("[^\\d.]", "");
      // Strings longer than six characters are cut to their first six. For example, "5.91023"
      // becomes "5.9102" and converts to 59102.
      boolean integration = v.length() > 6;
      if (integration) {
        // Scaling by 10000 and rounding absorbs float error. For "5.9", 5.9f * 10000 gives about
        // 58999.998, which rounds to 59000.
        return Math.round(Float.parseFloat(v.substring(0, 6)) * 10000f);
      } else {
        return Math.round(Float.parseFloat(v) * 10000f);
      }
    } catch (NumberFormatException ex) {
      LoggerFactory.getLogger(Service.class).warn("Invalid version number {}", version);
      return fallback;
    }
  }

  // ---------------------------------------------------------------------------------

  private static String format(int version) {
    // This splits the value back at 10000 without trimming zeros: 59000 gives "5.9000", 0 gives
    // "0.0", and Integer.MAX_VALUE gives "214748.3647".
    return (version / 10000) +"."+ (version % 10000);
  }

  // ---------------------------------------------------------------------------------

  /**
   * Builder for service.
   */
  static final class Builder implements GenericBuilder<Service> {

    // required

    private final URIPattern  pattern;
    private final HttpMethod  method;
    private final Generator   generator;

    // with default

    private Map<String,String> parameters = Collections.emptyMap();
    private List<String>       parameterTunnels = Collections.emptyList();
    /**
     * Both the default and a null passed to cacheControl() result in "no-cache".
     */
    private String             cacheControl  = "no-cache";
    private @Nullable String         resourceId;
    /**
     * The defaults make a service available from version 0 and never deprecated or obsolete,
     * because Integer.MAX_VALUE is beyond any parsed version.
     */
    private int                since = 0;
    private int                deprecated  = Integer.MAX_VALUE;
    private int                obsolete    = Integer.MAX_VALUE;

    /**
     * Creates a new builder for the specified service.
     *
     * @param p   the pattern for this service
     * @param m   the HTTP method for this service
     * @param g   the generator for this service
     */
    public Builder(URIPattern p, HttpMethod m, Generator g) {
      this.pattern   = Objects.requireNonNull(p);
      this.method    = Objects.requireNonNull(m);
      this.generator = Objects.requireNonNull(g);
    }

    /**
     * Sets the parameters that this service takes.
     *
     * @param parameters  the map of parameters and their description
     *
     * @return this builder
     */
    public Builder parameters(@Nullable Map<String,String> parameters) {
      // A null map keeps the current value. A non-null map is wrapped in a read-only view rather
      // than copied, so later changes made by the caller still show through.
      if (parameters != null) this.parameters = Collections.unmodifiableMap(parameters);
      return this;
    }

    /**
     * Sets the parameter tunnels that this service accepts.
     *
     * @param tunnels  the list of parameter tunnels
     *
     * @return this builder
     */
    public Builder parameterTunnels(@Nullable List<String> tunnels) {
      // Same rule as parameters: null is ignored, and the list is wrapped, not copied.
      if (tunnels != null) this.parameterTunnels = Collections.unmodifiableList(tunnels);
      return this;
    }

    /**
     * Sets the cache control that this service will return.
     *
     * @param cacheControl the cache control
     *
     * @return this builder
     */
    public Builder cacheControl(@Nullable String cacheControl) {
      this.cacheControl = Objects.toString(cacheControl, "no-cache");
      return this;
    }

    /**
     * Sets the ID for this service so its resource can be documented.
     *
     * @param id the identifier for the description of the resource
     *
     * @return this builder
     */
    public Builder resource(String id) {
      this.resourceId = id;
      return this;
    }

    /**
     * Sets the version since it was introduced
     *
     * @param version the version as a string
     *
     * @return this builder
     */
    public Builder since(@Nullable String version) {
      this.since = Service.toVersion(version, 0);
      return this;
    }

    /**
     * Sets the version when it became deprecated
     *
     * @param version the version as a string
     *
     * @return this builder
     */
    public Builder deprecated(@Nullable String version) {
      this.deprecated = Service.toVersion(version, Integer.MAX_VALUE);
      return this;
    }

    /**
     * Sets the version when it became obsolete
     *
     * @param version the version as a string
     *
     * @return this builder
     */
    public Builder obsolete(@Nullable String version) {
      this.obsolete = Service.toVersion(version, Integer.MAX_VALUE);
      return this;
    }

    /**
     * Builds the {@link Service} from the builder's properties.
     *
     * @return the built service
     */
    @Override
    public Service build() {
      // A resource ID is the only optional field that must be set. The required constructor
      // arguments are already checked for null.
      if (this.resourceId == null) throw new IllegalStateException("No resource ID specified for service");
      return new Service(this);
    }
  }

}
