<?xml version="1.0" encoding="UTF-8"?>
<!-- Cumulative issues with chart: the XMLEncoder output of an OutputBugChart array to an HTML
     page. It shows bug.png, written next to the page, and one table row per period. The
     page-wide values are read from the first element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/">
		<xsl:variable name="first" select="java/array/void[1]/object"/>
		<html>
			<head>
				<title>Cumulative Issues</title>
				<link rel="stylesheet" type="text/css" href="output.css"/>
			</head>
			<body>
				<div class="header"><xsl:value-of select="$first/void[@property='header']/string"/></div>
				<h1>Cumulative Issues</h1>
				<div class="nowDate">Output date: <xsl:value-of select="$first/void[@property='nowDate']/string"/></div>
				<p><img src="bug.png" alt="chart"/></p>
				<table>
					<tr>
						<th>Date (<xsl:value-of select="$first/void[@property='unit']/string"/>)</th>
						<th>Opened</th>
						<th>Closed</th>
						<th>Remaining</th>
					</tr>
					<xsl:for-each select="java/array/void/object">
						<tr>
							<td><xsl:value-of select="void[@property='date']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='openedBug']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='closedBug']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='remainBug']/string"/></td>
						</tr>
					</xsl:for-each>
				</table>
				<div class="footer"><xsl:value-of select="$first/void[@property='footer']/string"/></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
