<%@ page contentType="text/html" session="false" import="java.util.Enumeration" %>
<%-- The example's one page: the request's attributes and cookies, and a form that posts back. --%>
<html><body>
<h1><%= request.getMethod() %> <%= request.getRequestURI() %></h1>
<h2>Attributes</h2>
<ul>
<% for (Enumeration<?> names = request.getAttributeNames(); names.hasMoreElements();) {
       String name = (String) names.nextElement(); %>
<li><%= name %> = <%= request.getAttribute(name) %></li>
<% } %>
</ul>
<h2>Cookies</h2>
<p>Cookie header: <%= request.getHeader("Cookie") %></p>
<ul>
<% if (request.getCookies() != null) for (Cookie c : request.getCookies()) { %>
<li><%= c.getName() %> = <%= c.getValue() %></li>
<% } %>
</ul>
<% if (request.getContentType() != null && request.getContentType().contains("xml")) { %>
<h2>Body</h2>
<pre><%= new java.util.Scanner(request.getReader()).useDelimiter("\\A").next().replace("<", "&lt;") %></pre>
<% } %>
<form method="post">
<input type="hidden" name=".crumb" value="<%= request.getAttribute("syrenia.servlet.filter.CrumbFilter.crumb") %>">
<input type="submit" value="Post back">
</form>
</body></html>
