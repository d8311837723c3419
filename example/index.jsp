<%@ page import="java.util.*" %>
<%@ taglib uri="http://cj.com/listfill" prefix="lf" %>
<%
    List fruit = new ArrayList();
    String[][] rows = { { "Apple", "A" }, { "Pear", "P" }, { "Joe's <big> plum", "J" } };
    for (int i = 0; i < rows.length; i++)
    {
        Map row = new HashMap();
        row.put("text", rows[i][0]);
        row.put("code", rows[i][1]);
        fruit.add(row);
    }
    pageContext.setAttribute("fruit", fruit);
    pageContext.setAttribute("colours", new String[] { "red", "green", "blue" });
%>
<html>
<body>
<select id="fruit"></select>
<lf:listFill id="fruit" source="${fruit}" option="text" value="code" selectedVal="P" script="true"/>

<select id="colour"></select>
<button type="button" onclick="fillColours()">Fill colours</button>
<script type="text/javascript">
function fillColours()
{
<lf:listFill id="colour" source="${colours}"/>
}
</script>
</body>
</html>
