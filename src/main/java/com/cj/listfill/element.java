/*
 * Holds one list option as a mutable bean; text and value start null and the selected flag false,
 * and the setters store whatever they are given.
 */
package com.cj.listfill;

/**
 * One option of the list: its text, its value (null where none was given) and whether it is
 * selected.
 */
public class element
{
    private String option = null;

    private String value = null;

    private boolean selected = false;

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
     * The parameter named value sets only the selected flag, not the value field.
     */
    public void setSelected(boolean value)
    {
        this.selected = value;
    }

    public boolean getSelected()
    {
        return (this.selected);
    }
}
