<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">You were added to <xsl:value-of select="group/@name"/></xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p><xsl:if test="inviter"><xsl:call-template name="name"><xsl:with-param name="m" select="inviter"/></xsl:call-template> added you</xsl:if><xsl:if test="not(inviter)">You were added</xsl:if> to <xsl:value-of select="group/@name"/>.</p>
  </xsl:template>
</xsl:stylesheet>
