<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">Confirm your new email address</xsl:template>
  <xsl:template name="body">
    <p>Dear <xsl:call-template name="name"><xsl:with-param name="m" select="member"/></xsl:call-template>,</p>
    <p>Please confirm that <xsl:value-of select="@email"/> is your new email address by signing in at the address below.</p>
    <xsl:if test="@token"><p>Your confirmation code: <b><xsl:value-of select="@token"/></b></p></xsl:if>
  </xsl:template>
</xsl:stylesheet>
