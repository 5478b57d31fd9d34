<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject"><xsl:value-of select="@subject"/></xsl:template>
  <xsl:template name="body">
    <xsl:for-each select="content"><div><xsl:copy-of select="node()"/></div></xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
