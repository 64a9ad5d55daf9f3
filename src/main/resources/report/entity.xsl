<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/report">
    <xsl:value-of select="@display"/>
    <xsl:text>&#10;</xsl:text>
    <xsl:for-each select="dialog//attribute">
      <xsl:variable name="name" select="@name"/>
      <xsl:for-each select="/report/entity/attribute[@name = $name]">
        <xsl:value-of select="@display"/>
        <xsl:text>: </xsl:text>
        <xsl:value-of select="@value"/>
        <xsl:text>&#10;</xsl:text>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:text>&#10;</xsl:text>
    <xsl:value-of select="@user"/>
    <xsl:text>, </xsl:text>
    <xsl:value-of select="@date"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
