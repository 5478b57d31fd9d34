<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Reset your ObvaVik password</xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p>A password reset was requested for your account <xsl:choose><xsl:when test="@reason='admin'">by an administrator</xsl:when><xsl:when test="@reason='forced'">because your password must be changed</xsl:when><xsl:otherwise>by you</xsl:otherwise></xsl:choose><xsl:if test="@useragent"> (browser: <xsl:value-of select="@useragent"/>)</xsl:if>.</p>
    <p>Sign in at the address below to set a new password. If you did not ask for this, you can ignore this email.</p>
    <xsl:if test="@token"><p>Your confirmation code: <b><xsl:value-of select="@token"/></b></p></xsl:if>
  </xsl:template>
</xsl:stylesheet>
