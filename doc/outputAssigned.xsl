<?xml version="1.0" encoding="UTF-8"?>
<!-- Counts per assignee: the XMLEncoder output of an OutputAssigned array to an HTML page.
     Element 0 holds the totals and the page-wide values, the others one assignee each. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/">
		<xsl:variable name="total" select="java/array/void[@index='0']/object"/>
		<html>
			<head>
				<title>Issues per Assignee</title>
				<link rel="stylesheet" type="text/css" href="output.css"/>
			</head>
			<body>
				<div class="header"><xsl:value-of select="$total/void[@property='header']/string"/></div>
				<h1>Issues per Assignee</h1>
				<div class="nowDate">Output date: <xsl:value-of select="$total/void[@property='nowDate']/string"/></div>
				<table>
					<tr>
						<th>Assignee</th>
						<th>Assigned</th>
						<th>Resolved</th>
						<th>Verified</th>
						<th>Closed</th>
						<th>Total</th>
						<th>Assigned rate (%)</th>
					</tr>
					<xsl:for-each select="java/array/void[@index!='0']/object">
						<tr>
							<td><xsl:value-of select="void[@property='assigned']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='assignedCnt']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='resolvedCnt']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='verifiedCnt']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='closedCnt']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='sum']/string"/></td>
							<td class="number"><xsl:value-of select="void[@property='assignedRate']/string"/></td>
						</tr>
					</xsl:for-each>
					<tr class="total">
						<td>Total</td>
						<td class="number"><xsl:value-of select="$total/void[@property='assignedSum']/string"/></td>
						<td class="number"><xsl:value-of select="$total/void[@property='resolvedSum']/string"/></td>
						<td class="number"><xsl:value-of select="$total/void[@property='verifiedSum']/string"/></td>
						<td class="number"><xsl:value-of select="$total/void[@property='closedSum']/string"/></td>
						<td class="number"><xsl:value-of select="$total/void[@property='allSum']/string"/></td>
						<td class="number"><xsl:value-of select="$total/void[@property='assignedRateAvg']/string"/></td>
					</tr>
				</table>
				<p>Not counted above (opened or not assigned): <xsl:value-of select="$total/void[@property='openedCnt']/string"/></p>
				<div class="footer"><xsl:value-of select="$total/void[@property='footer']/string"/></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
