/*
 * Checks the JavaScript that the list tag writes to the response: it looks up the element by id,
 * clears its options, then adds one Option per source item, marking some as selected. Each test
 * builds a fresh mock page and tag through start, sets any extra attributes, then drives
 * doStartTag and doEndTag through run or end and compares the written text. The helpers share the
 * page field, so end reads whichever page start or the test set last.
 */
package com.cj.listfill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Drives the tag as a JSP container does and reads what it wrote to the response.
 */
public class ListFillTagTest
{
    /**
     * Bean read through getters, so the property names "name" and "code" select getName and
     * getCode; it has no getter for "colour", which the failure test relies on.
     */
    public static class Fruit
    {
        private String name;

        private String code;

        public Fruit(String name, String code)
        {
            this.name = name;
            this.code = code;
        }

        public String getName()
        {
            return (this.name);
        }

        public String getCode()
        {
            return (this.code);
        }
    }

    /**
     * Replaced by every call to start; end reads its response, so a test that swaps the page
     * context must also store the new one here.
     */
    private MockPageContext page;

    /**
     * Only sets attributes and does not call doStartTag, so a test can still set selection, script
     * or body options before running the tag.
     */
    private ListFillTag start(String id, Object source, String option, String value) throws JspException
    {
        this.page = new MockPageContext();
        ListFillTag tag = new ListFillTag();
        tag.setPageContext(this.page);
        tag.setId(id);
        tag.setSource(source);
        tag.setOption(option);
        tag.setValue(value);
        return (tag);
    }

    /**
     * Returns everything written to the mock response so far, not just what doEndTag wrote.
     */
    private String end(ListFillTag tag) throws Exception
    {
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        return (((MockHttpServletResponse) this.page.getResponse()).getContentAsString());
    }

    /**
     * Ignores the doStartTag result and adds no body options, so only source items appear.
     */
    private String run(ListFillTag tag) throws Exception
    {
        tag.doStartTag();
        return (end(tag));
    }

    /**
     * Always uses id "list", which is why expected output looks up getElementById('list').
     */
    private String fill(Object source, String option, String value) throws Exception
    {
        return (run(start("list", source, option, value)));
    }

    @Test
    public void beansGiveTextAndValueThroughGetters() throws Exception
    {
        List beans = Arrays.asList(new Fruit("Apple", "A"), new Fruit("Pear", "P"));

        // With no selection set, no option gets a selected line, and items keep the order of the
        // list.
        assertEquals("\nobList=document.getElementById('list');obList.options.length=0;"
                + "nextOp=new Option('Apple','A');obList.options.add(nextOp);"
                + "nextOp=new Option('Pear','P');obList.options.add(nextOp);\n",
                fill(beans, "name", "code"));
    }

    @Test
    public void mapsAndHashtablesAreReadByKey() throws Exception
    {
        Map map = new HashMap();
        map.put("text", "Apple");
        map.put("code", "A");
        Hashtable table = new Hashtable();
        table.put("text", "Pear");

        // The Hashtable has no "code" key, so Pear's value comes out as an empty string, not null.
        String out = fill(new Object[] { map, table }, "text", "code");

        assertTrue(out.contains("new Option('Apple','A');"));
        assertTrue(out.contains("new Option('Pear','');"));
    }

    @Test
    public void everySourceFormIsReadAsPlainObjects() throws Exception
    {
        List list = Arrays.asList(new Object[] { Integer.valueOf(1), Integer.valueOf(2) });
        // Array, Vector, Enumeration, Iterator and List each go to a fresh tag; with no property
        // names the item itself is both text and value, so Integer 1 gives Option('1','1').
        Object[] sources = { list.toArray(), new Vector(list), new Vector(list).elements(), list.iterator(), list };

        for (int i = 0; i < sources.length; i++)
        {
            String out = fill(sources[i], null, null);

            assertTrue(out.contains("nextOp=new Option('1','1');obList.options.add(nextOp);"
                    + "nextOp=new Option('2','2');obList.options.add(nextOp);"));
        }
    }

    @Test
    public void selectedIndMarksThatOptionAndNoneWhenPastTheEnd() throws Exception
    {
        ListFillTag tag = start("list", new String[] { "x", "y", "z" }, null, null);
        // The index counts from 1: with x, y, z, index 2 marks y; index 4 is past the end and
        // marks nothing.
        tag.setSelectedInd(2);
        String out = run(tag);

        assertTrue(out.contains("new Option('y','y');nextOp.selected=true;"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of matches, even when a match ends the string.
        assertEquals(1, out.split("selected=true", -1).length - 1);

        tag = start("list", new String[] { "x", "y", "z" }, null, null);
        tag.setSelectedInd(4);

        assertFalse(run(tag).contains("selected=true"));
    }

    @Test
    public void selectedValMarksTheOptionWithThatValue() throws Exception
    {
        ListFillTag tag = start("list", Arrays.asList(new Fruit("Apple", "A"), new Fruit("Pear", "P")), "name", "code");
        // "P" matches the value (code), not the text (name), so Pear is marked.
        tag.setSelectedVal("P");
        String out = run(tag);

        assertTrue(out.contains("new Option('Pear','P');nextOp.selected=true;"));
        assertEquals(1, out.split("selected=true", -1).length - 1);

        // with no value property the text is the value
        tag = start("list", new String[] { "x", "y", "z" }, null, null);
        tag.setSelectedVal("y");
        out = run(tag);

        assertTrue(out.contains("new Option('y','y');nextOp.selected=true;"));
        assertEquals(1, out.split("selected=true", -1).length - 1);
    }

    @Test
    public void scriptWrapsTheStatementsInAScriptBlock() throws Exception
    {
        ListFillTag tag = start("list", new String[] { "x" }, null, null);
        tag.setScript(true);
        String out = run(tag);

        assertTrue(out.startsWith("\n<script language=\"JavaScript\" type=\"text/javascript\">\nobList="));
        assertTrue(out.endsWith("obList.options.add(nextOp);\n</script>\n"));
        assertFalse(fill(new String[] { "x" }, null, null).contains("script"));
    }

    @Test
    public void textIsEscapedForAScriptString() throws Exception
    {
        String out = fill(new String[] { "a'b\"c\\d\ne</script>" }, null, null);

        // Each quote, double quote and backslash gets a backslash, the newline becomes \n, and '<'
        // becomes \x3C so the text cannot close a script block; the Java literal doubles every
        // backslash.
        assertTrue(out.contains("new Option('a\\'b\\\"c\\\\d\\ne\\x3C/script>','a\\'b\\\"c\\\\d\\ne\\x3C/script>');"));
    }

    @Test
    public void optionsAddedInTheBodyFollowThoseOfTheSource() throws Exception
    {
        ListFillTag tag = start("list", new String[] { "x" }, null, null);
        // EVAL_BODY_BUFFERED means the body runs; addOption stands in for a nested body option and
        // is written after the source items, with its selected line before the add.
        assertEquals(BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
        tag.addOption("Other", "o", true);
        String out = end(tag);

        assertTrue(out.contains("new Option('x','x');obList.options.add(nextOp);"
                + "nextOp=new Option('Other','o');nextOp.selected=true;obList.options.add(nextOp);"));
    }

    @Test
    public void aMissingGetterOrEmptyPropertyNameEndsInAJspException() throws Exception
    {
        List beans = Arrays.asList(new Fruit("Apple", "A"));
        // Each row holds the option property, the value property and the expected message prefix;
        // the missing getter fails the option and the empty name fails the value.
        String[][] props = { { "colour", "code", "Could not get option " }, { "name", "", "Could not get value " } };

        for (int i = 0; i < props.length; i++)
        {
            try
            {
                start("list", beans, props[i][0], props[i][1]).doStartTag();
                // Reached only when doStartTag throws nothing.
                fail();
            }
            catch (JspException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith(props[i][2]));
            }
        }
    }

    @Test
    public void aReusedInstanceStartsEmpty() throws Exception
    {
        // This first run sets script, both selections and the property names, so the second run
        // can show none of them survive.
        ListFillTag tag = start("list", Arrays.asList(new Fruit("Apple", "A")), "name", "code");
        tag.setScript(true);
        tag.setSelectedInd(1);
        tag.setSelectedVal("x");
        run(tag);

        // A new page is needed because the old response already holds the first run's output.
        this.page = new MockPageContext();
        tag.setPageContext(this.page);
        tag.setSource(new String[] { "x" });

        // The id is also cleared, giving getElementById('null'), and the cleared option name lets
        // a plain String be read without a getName lookup.
        assertEquals("\nobList=document.getElementById('null');obList.options.length=0;"
                + "nextOp=new Option('x','x');obList.options.add(nextOp);\n", run(tag));
    }
}
