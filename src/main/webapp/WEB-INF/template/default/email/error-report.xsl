<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Error report<xsl:if test="group/@name"> from <xsl:value-of select="group/@name"/></xsl:if></xsl:template>
  <xsl:template name="body">
    <xsl:if test="reporter"><p>Reported by <xsl:call-template name="name"><xsl:with-param name="m" select="reporter"/></xsl:call-template> (<xsl:value-of select="reporter/@email"/>)</p></xsl:if>
    <pre><xsl:value-of select="report"/></pre>
  </xsl:template>
</xsl:stylesheet>
