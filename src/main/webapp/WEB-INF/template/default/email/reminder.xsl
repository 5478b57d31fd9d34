<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Workflows due soon</xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p>These workflows assigned to you are due soon:</p>
    <ul><xsl:for-each select="workflow"><li><xsl:value-of select="@title"/> (<xsl:value-of select="@status"/>, due <xsl:value-of select="@due"/>)</li></xsl:for-each></ul>
  </xsl:template>
</xsl:stylesheet>
