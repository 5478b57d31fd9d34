<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Your ObvaVik email address was changed</xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p>The email address of your account was changed from <xsl:value-of select="@previous"/> to <xsl:value-of select="member/@email"/>. If you did not do this, contact your administrator.</p>
  </xsl:template>
</xsl:stylesheet>
