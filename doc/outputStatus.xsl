<?xml version="1.0" encoding="UTF-8"?>
<!-- Counts per status: the XMLEncoder output of one OutputStatus to an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/">
		<xsl:apply-templates select="java/object"/>
	</xsl:template>

	<xsl:template match="object">
		<html>
			<head>
				<title>Issues per Status</title>
				<link rel="stylesheet" type="text/css" href="output.css"/>
			</head>
			<body>
				<div class="header"><xsl:value-of select="void[@property='header']/string"/></div>
				<h1>Issues per Status</h1>
				<div class="nowDate">Output date: <xsl:value-of select="void[@property='nowDate']/string"/></div>
				<table>
					<tr><th>Status</th><th>Issues</th><th>Past deadline</th></tr>
					<tr>
						<td>Opened</td>
						<td class="number"><xsl:value-of select="void[@property='openedCnt']/string"/></td>
						<td class="number"><xsl:value-of select="void[@property='openedOverCnt']/string"/></td>
					</tr>
					<tr>
						<td>Assigned</td>
						<td class="number"><xsl:value-of select="void[@property='assignedCnt']/string"/></td>
						<td class="number"><xsl:value-of select="void[@property='assignedOverCnt']/string"/></td>
					</tr>
					<tr>
						<td>Resolved</td>
						<td class="number"><xsl:value-of select="void[@property='resolvedCnt']/string"/></td>
						<td class="number"><xsl:value-of select="void[@property='resolvedOverCnt']/string"/></td>
					</tr>
					<tr>
						<td>Verified</td>
						<td class="number"><xsl:value-of select="void[@property='verifiedCnt']/string"/></td>
						<td class="number"><xsl:value-of select="void[@property='verifiedOverCnt']/string"/></td>
					</tr>
					<tr class="total">
						<td>Not closed</td>
						<td class="number"><xsl:value-of select="void[@property='notClosedSum']/string"/></td>
						<td class="number"><xsl:value-of select="void[@property='notClosedOverSum']/string"/></td>
					</tr>
					<tr>
						<td>Closed</td>
						<td class="number"><xsl:value-of select="void[@property='closedCnt']/string"/></td>
						<td class="number">-</td>
					</tr>
					<tr class="total">
						<td>Total</td>
						<td class="number"><xsl:value-of select="void[@property='statusSum']/string"/></td>
						<td class="number">-</td>
					</tr>
				</table>
				<div class="footer"><xsl:value-of select="void[@property='footer']/string"/></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
