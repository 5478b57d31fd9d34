<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Welcome to ObvaVik</xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p>An account was created for you with the username <b><xsl:value-of select="member/@username"/></b><xsl:if test="group/@name"> in <xsl:value-of select="group/@name"/></xsl:if>.</p>
    <p>Sign in at the address below; you will be asked to choose a password.</p>
    <xsl:if test="@token"><p>Your confirmation code: <b><xsl:value-of select="@token"/></b></p></xsl:if>
  </xsl:template>
</xsl:stylesheet>
