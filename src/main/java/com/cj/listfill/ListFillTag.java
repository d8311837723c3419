/*
 * Builds a JavaScript snippet that empties an HTML list element found by id and refills it with
 * option entries. doStartTag reads items from the source given to setSource: an array, an
 * Enumeration (a Vector is read this way), an Iterator or a Collection. It takes each item's text
 * and value from a Map key or a public getter. Entries can also come from addOption. doEndTag
 * marks entries selected by index or value, writes the script to the page, then clears every field
 * through dropData, which release also calls.
 */
package com.cj.listfill;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag that builds a JavaScript object that can be used to rebuild a list box on demand, no need for re-loading a page!!!
 *
 */
public class ListFillTag extends BodyTagSupport
{
    /**
     * Entries in output order; null until the first addOption, so later code checks for null
     * rather than for an empty list.
     */
    private Vector options = null;

    private boolean script = false;

    private String id = null; // element id of the list to fill

    private String option = null; //  object property/hash key for option text

    private String value = null; // object property/hash key for value parameter

    private Collection collection = null;

    private Iterator iterator = null;

    private Enumeration enumeration = null;

    private Object[] array = null;

    /**
     * Kept as a decimal string so null can mean "not set"; doEndTag parses it as a 1-based index.
     */
    private String selectedInd = null;

    private String selectedVal = null;

    public void setScript(boolean value)
    {
        this.script = value;
    }

    public boolean getScript()
    {
        return (this.script);
    }

    public void setId(String value)
    {
        this.id = value;
    }

    public String getId()
    {
        return (this.id);
    }

    /**
     * Vector is tested before Collection, so a Vector is read through its Enumeration. Any other
     * type, including null, sets no source, and doStartTag then adds nothing.
     */
    public void setSource(Object obj)
    {
        if (obj instanceof Vector)
        {
            this.enumeration = ((Vector) obj).elements();
        }
        else if (obj instanceof Enumeration)
        {
            this.enumeration = (Enumeration) obj;
        }
        else if (obj instanceof Iterator)
        {
            this.iterator = (Iterator) obj;
        }
        else if (obj instanceof Collection)
        {
            this.collection = (Collection) obj;
            this.iterator = ((Collection) obj).iterator();
        }
        else if (obj instanceof Object[])
        {
            this.array = (Object[]) obj;
        }
    }

    /**
     * A null value is left unset, and the output then uses the option text as the value. Duplicate
     * entries are kept.
     */
    public void addOption(String strOption, String strValue, boolean selected)
    {
        element elem = new element();

        elem.setOption(strOption);

        if (strValue != null)
        {
            elem.setValue(strValue);
        }

        elem.setSelected(selected);

        if (this.options == null)
        {
            this.options = new Vector();
        }

        this.options.addElement(elem);
    }

    public void setSelectedInd(int i)
    {
        this.selectedInd = "" + i;
    }

    /**
     * Returns -1 when no index has been set.
     */
    public int getSelectedInd()
    {
        if (this.selectedInd == null)
        {
            return (-1);
        }
        return (Integer.parseInt(this.selectedInd));
    }

    /**
     * Use this if you know the index (1-based)
     */
    public void setSelectedIndex(int val)
    {
        if (this.options != null)
        {
            // Indexes outside 1..size are ignored. With 4 entries, 1 marks the first, and 0 or 5
            // do nothing. The flag is only ever set to true, so earlier selections remain.
            if (val > 0 && val <= this.options.size())
            {
                ((element) this.options.elementAt(val - 1)).setSelected(true);
            }
        }
    }

    public void setSelectedVal(String selectedVal)
    {
        this.selectedVal = selectedVal;
    }

    public String getSelectedVal()
    {
        return (this.selectedVal);
    }

    /**
     * Use this if you know the value
     */
    public void setSelectedValue(String s)
    {
        // Every matching entry is selected, so duplicate values select several. s must not be
        // null, since equals is called on it; doEndTag checks this before calling.
        if (this.options != null)
        {
            element elem;

            for (int i = 0; i < this.options.size(); i++)
            {
                elem = (element) this.options.elementAt(i);

                // An option with no value is written with its text as the value.
                if (s.equals(elem.getValue() != null ? elem.getValue() : elem.getOption()))
                {
                    elem.setSelected(true);
                }
            }
        }
    }

    public void setOption(String s)
    {
        this.option = s;
    }

    public String getOption()
    {
        return (this.option);
    }

    public void setValue(String s)
    {
        this.value = s;
    }

    public String getValue()
    {
        return (this.value);
    }

    /**
     * Only one source is read, in this order: array, enumeration, iterator. A Collection is read
     * through the iterator taken in setSource. Each source field is nulled after reading so a
     * repeated call adds nothing twice. Items are appended after any entries added earlier through
     * addOption.
     */
    public int doStartTag() throws JspException
    {
        if (this.array != null)
        {
            // used an array to get options
            for (int i = 0; i < this.array.length; i++)
            {
                createOption(this.array[i], this.option, this.value);
            }
            this.array = null;
        }
        else if (this.enumeration != null)
        {
            // used an enumeration to get options
            while (this.enumeration.hasMoreElements())
            {
                createOption(this.enumeration.nextElement(), this.option, this.value);
            }
            this.enumeration = null;
        }
        else if (this.iterator != null)
        {
            // used an iterator to get options
            while (this.iterator.hasNext())
            {
                createOption(this.iterator.next(), this.option, this.value);
            }
            this.iterator = null;
        }

        return (EVAL_BODY_BUFFERED);
    }

    public int doEndTag() throws JspException
    {
        StringBuffer buf = new StringBuffer("");

        element elem;

        // Selection runs here, after doStartTag has added the source items, so index and value can
        // refer to them. Both may apply and mark different entries.
        if (this.selectedInd != null)
        {
            setSelectedIndex(Integer.parseInt(this.selectedInd));
        }

        if (this.selectedVal != null)
        {
            setSelectedValue(this.selectedVal);
        }

        // Without the script flag, the statements are written bare, with only newlines around
        // them.
        if (this.script)
        {
            buf.append("\n<script language=\"JavaScript\" type=\"text/javascript\">\n");
        }
        else
        {
            buf.append("\n");
        }

        buf.append("obList=document.getElementById('");
        buf.append(escapeScript(this.id));
        buf.append("');"); // look up the list element

        // Setting length to zero removes the list's current options, so afterwards it holds only
        // the generated ones.
        buf.append("obList.options.length=0;"); // clear the list

        // output options if they exist
        if (this.options != null)
        {
            for (int i = 0; i < this.options.size(); i++)
            {
                elem = (element) this.options.elementAt(i);

                // For text O'Neil and no value, this writes nextOp=new
                // Option('O\'Neil','O\'Neil'); followed by the add call.
                buf.append("nextOp=new Option('");
                buf.append(escapeScript(elem.getOption()));
                buf.append("','");

                String strValue = elem.getValue();

                // Same fallback as setSelectedValue, so a value match there agrees with what is
                // written here.
                if (strValue == null)
                {
                    strValue = elem.getOption();
                }

                buf.append(escapeScript(strValue));
                buf.append("');");

                if (elem.getSelected())
                {
                    buf.append("nextOp.selected=true;");
                }

                buf.append("obList.options.add(nextOp);");
            }
        }

        if (this.script)
        {
            buf.append("\n</script>\n");
        }
        else
        {
            buf.append("\n");
        }

        try
        {
            // Any write or flush failure is rethrown as a JspException whose message includes the
            // cause.
            this.pageContext.getOut().write(buf.toString());
            this.pageContext.getOut().flush();
        }
        catch (Exception e)
        {
            throw new JspException("Could not write data " + e.toString());
        }

        // Resets all attributes so the instance starts empty on its next use. This is reached only
        // after a successful write.
        dropData();

        return (EVAL_PAGE);
    }

    /**
     * Clears state here as well, since doEndTag skips dropData when writing fails.
     */
    public void release()
    {
        super.release();

        dropData();
    }

    private void dropData()
    {
        this.options = null;
        this.script = false;
        this.id = null;
        this.option = null;
        this.value = null;
        this.collection = null;
        this.iterator = null;
        this.enumeration = null;
        this.array = null;
        this.selectedInd = null;
        this.selectedVal = null;
    }

    /**
     * Escapes text for use inside a single-quoted JavaScript string literal.
     */
    private String escapeScript(String s)
    {
        // Null is returned unchanged.
        if (s == null)
        {
            return (null);
        }

        StringBuffer out = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            switch (c)
            {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\'':
                    out.append("\\'");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                // '<' becomes \x3C so text such as </script> in data cannot end an enclosing
                // script element. For example, a<b is written as a\x3Cb.
                case '<':
                    out.append("\\x3C");
                    break;
                default:
                    out.append(c);
            }
        }

        return (out.toString());
    }

    /**
     * Map items are read by key. Other objects are read through a public no-argument getter built
     * from prop, so "name" calls getName. A null result becomes an empty string, and any other
     * result becomes its string form. Reflection errors go to the caller.
     */
    private String getProperty(Object obj, String prop) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Object val = null;

        if (obj instanceof Map)
        {
            val = ((Map) obj).get(prop);
        }
        else if (obj instanceof Hashtable)
        {
            val = ((Hashtable) obj).get(prop);
        }
        else
        {
            Method method = obj.getClass().getMethod(getMethodName(prop));
            val = method.invoke(obj);
        }

        if (val == null)
        {
            return ("");
        }

        return ("" + val);
    }

    private String getMethodName(String prop)
    {
        // Upper-cases the first character only. prop must not be empty, or substring(0, 1) throws.
        return ("get" + prop.substring(0, 1).toUpperCase() + prop.substring(1));
    }

    /**
     * With no property names given, both text and value come from the item's string form, so the
     * String "Red" gives text Red and value Red. Each failure is wrapped with a message saying
     * whether the option or the value read failed.
     */
    private void createOption(Object obj, String optProp, String valProp) throws JspException
    {
        String strOption = "" + obj;
        String strValue = null;

        if (optProp != null)
        {
            try
            {
                strOption = getProperty(obj, optProp);
            }
            catch (Exception e)
            {
                throw new JspException("Could not get option " + e.toString());
            }
        }

        if (valProp != null)
        {
            try
            {
                strValue = getProperty(obj, valProp);
            }
            catch (Exception e)
            {
                throw new JspException("Could not get value " + e.toString());
            }
        }

        // Added unselected, because selection is applied later in doEndTag.
        addOption(strOption, strValue, false);
    }
}
