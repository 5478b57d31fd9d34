<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Welcome to <xsl:value-of select="group/@name"/></xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p>You are now a member of <xsl:value-of select="group/@name"/><xsl:if test="group/@title"> (<xsl:value-of select="group/@title"/>)</xsl:if>.</p>
  </xsl:template>
</xsl:stylesheet>
