<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shared layout of the email templates (EmailSender): a notification becomes an HTML page whose
  title is the subject. Each template sets the variable "subject" and the template "body".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>
  <xsl:param name="group" select="''"/>
  <xsl:param name="hosturl" select="''"/>
  <xsl:param name="emaildomain" select="''"/>
  <xsl:param name="recipient" select="''"/>

  <xsl:template match="/notification">
    <html>
      <head><title><xsl:call-template name="subject"/></title></head>
      <body>
        <xsl:call-template name="body"/>
        <p><a href="{$hosturl}"><xsl:value-of select="$hosturl"/></a></p>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="name">
    <xsl:param name="m"/>
    <xsl:choose>
      <xsl:when test="$m/@firstname"><xsl:value-of select="concat($m/@firstname, ' ', $m/@surname)"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$m/@username"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
