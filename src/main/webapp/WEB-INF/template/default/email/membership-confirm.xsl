<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Confirm your membership of <xsl:value-of select="group/@name"/></xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p><xsl:if test="inviter"><xsl:call-template name="name"><xsl:with-param name="m" select="inviter"/></xsl:call-template> invited you to join </xsl:if><xsl:if test="not(inviter)">Please confirm your membership of </xsl:if><xsl:value-of select="group/@name"/>.</p>
  </xsl:template>
</xsl:stylesheet>
