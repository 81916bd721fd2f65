<?xml version="1.0" encoding="UTF-8"?>
<!-- Issue details: the XMLEncoder output of one OutputDetails to an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>

	<xsl:template match="/">
		<xsl:apply-templates select="java/object"/>
	</xsl:template>

	<xsl:template match="object">
		<html>
			<head>
				<title>Issue <xsl:value-of select="void[@property='issueId']/string"/></title>
				<link rel="stylesheet" type="text/css" href="output.css"/>
			</head>
			<body>
				<div class="header"><xsl:value-of select="void[@property='header']/string"/></div>
				<h1>Issue <xsl:value-of select="void[@property='issueId']/string"/>: <xsl:value-of select="void[@property='title']/string"/></h1>
				<table>
					<tr><th>Issue ID</th><td><xsl:value-of select="void[@property='issueId']/string"/></td></tr>
					<tr><th>Title</th><td><xsl:value-of select="void[@property='title']/string"/></td></tr>
					<tr><th>Category</th><td><xsl:value-of select="void[@property='category']/string"/></td></tr>
					<tr><th>Priority</th><td><xsl:value-of select="void[@property='priority']/string"/></td></tr>
					<tr><th>Status</th><td><xsl:value-of select="void[@property='status']/string"/></td></tr>
					<tr><th>Assigned</th><td><xsl:value-of select="void[@property='assigned']/string"/></td></tr>
					<tr><th>Deadline</th><td><xsl:value-of select="void[@property='deadLine']/string"/></td></tr>
					<tr><th>Secret bug</th><td><xsl:value-of select="void[@property='secretBug']/string"/></td></tr>
					<tr><th>Suspend</th><td><xsl:value-of select="void[@property='suspend']/string"/></td></tr>
					<tr><th>Attachment</th><td><xsl:value-of select="void[@property='attach']/string"/></td></tr>
					<tr><th>Created by</th><td><xsl:value-of select="void[@property='createUser']/string"/></td></tr>
					<tr><th>Created</th><td><xsl:value-of select="void[@property='createDate']/string"/></td></tr>
					<tr><th>Updated</th><td><xsl:value-of select="void[@property='updateDate']/string"/></td></tr>
					<tr><th>Description</th><td class="description"><xsl:value-of select="void[@property='description']/string"/></td></tr>
				</table>
				<div class="footer"><xsl:value-of select="void[@property='footer']/string"/></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
