<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:template name="subject">[<xsl:value-of select="group/@name"/>] <xsl:value-of select="@subject"/></xsl:template>
  <xsl:template name="body">
    <p><xsl:value-of select="@role"/><xsl:if test="author"> by <xsl:call-template name="name"><xsl:with-param name="m" select="author"/></xsl:call-template></xsl:if></p>
    <pre><xsl:value-of select="message"/></pre>
    <xsl:if test="labels"><p>Labels: <xsl:value-of select="labels"/></p></xsl:if>
    <ul><xsl:for-each select="uri"><li><xsl:value-of select="@title"/> (<xsl:value-of select="@path"/>)</li></xsl:for-each></ul>
    <xsl:if test="@unsubscribe">
      <xsl:variable name="link" select="concat($hosturl, '/email/unsubscribe?group=', $group, '&amp;token=', @unsubscribe)"/>
      <p>To stop these notifications: <a href="{$link}"><xsl:value-of select="$link"/></a></p>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
