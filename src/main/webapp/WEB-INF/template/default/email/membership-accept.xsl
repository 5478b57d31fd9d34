<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Membership of <xsl:value-of select="group/@name"/> to accept</xsl:template>
  <xsl:template name="body">
    <p><xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template> (<xsl:value-of select="member/@email"/>) asks to join <xsl:value-of select="group/@name"/>. As its moderator, please accept or refuse this membership.</p>
  </xsl:template>
</xsl:stylesheet>
