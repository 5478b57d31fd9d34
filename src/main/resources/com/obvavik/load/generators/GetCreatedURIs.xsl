<?xml version="1.0" encoding="UTF-8"?>
<!-- The upload manifest cut down to its first "max" URIs (GetCreatedURIs). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:param name="max" select="10"/>
  <xsl:template match="/uris">
    <uris>
      <xsl:copy-of select="@*"/>
      <xsl:copy-of select="*[position() &lt;= number($max)]"/>
    </uris>
  </xsl:template>
</xsl:stylesheet>
