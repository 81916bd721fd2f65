<?xml version="1.0" encoding="UTF-8"?>
<!-- Issue list: the XMLEncoder output of an OutputIssues array to an HTML page. The page-wide
     values (header, footer, date, deadline setting, count) are read from the first element.
     The deadline code shows warning1.gif ("1") or error1.gif ("2"), copied next to the page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/">
		<xsl:variable name="first" select="java/array/void[1]/object"/>
		<html>
			<head>
				<title>Issue List</title>
				<link rel="stylesheet" type="text/css" href="output.css"/>
			</head>
			<body>
				<div class="header"><xsl:value-of select="$first/void[@property='header']/string"/></div>
				<h1>Issue List</h1>
				<div class="nowDate">Output date: <xsl:value-of select="$first/void[@property='nowDate']/string"/></div>
				<p>Deadline setting: <xsl:value-of select="$first/void[@property='limit']/string"/></p>
				<p>Issues: <xsl:value-of select="$first/void[@property='issueNum']/string"/></p>
				<table>
					<tr>
						<th>Deadline</th>
						<th>Issue ID</th>
						<th>Title</th>
						<th>Category</th>
						<th>Priority</th>
						<th>Status</th>
						<th>Assigned</th>
						<th>Created</th>
					</tr>
					<xsl:for-each select="java/array/void/object">
						<tr class="status{void[@property='statusValue']/string}">
							<td>
								<xsl:choose>
									<xsl:when test="void[@property='deadline']/string = '2'"><img src="error1.gif" alt="over"/></xsl:when>
									<xsl:when test="void[@property='deadline']/string = '1'"><img src="warning1.gif" alt="warning"/></xsl:when>
								</xsl:choose>
							</td>
							<td><xsl:value-of select="void[@property='issueID']/string"/></td>
							<td><xsl:value-of select="void[@property='title']/string"/></td>
							<td><xsl:value-of select="void[@property='category']/string"/></td>
							<td><xsl:value-of select="void[@property='priority']/string"/></td>
							<td><xsl:value-of select="void[@property='status']/string"/></td>
							<td><xsl:value-of select="void[@property='assigned']/string"/></td>
							<td><xsl:value-of select="void[@property='createDate']/string"/></td>
						</tr>
					</xsl:for-each>
				</table>
				<div class="footer"><xsl:value-of select="$first/void[@property='footer']/string"/></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
