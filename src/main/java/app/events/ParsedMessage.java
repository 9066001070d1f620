/*
 * Carries a code, an arbitrary payload and optional display texts plus a boolean flag. The
 * two-argument constructor leaves every text field null and flag false, while the full constructor
 * sets all of them.
 */
package app.events;

public class ParsedMessage
{
    private String code;
    private Object payload;

    private String title;
    private String description;
    private String subtitle;
    private boolean closed = false;
    private String link;
    private String label;
    private String note;
    private String detail;
    private boolean flag;

    /**
     * The payload is typed as Object, so readers must cast it to whatever type the code implies.
     */
    public Object getPayload()
    {
        return payload;
    }

    public ParsedMessage(String option, Object payload)
    {
        code = option;
        this.payload = payload;
    }

    /**
     * The parameter order differs from the field order: subtitle comes before description, and
     * note before label. Callers must follow the parameter list, not the field layout.
     */
    public ParsedMessage(String option, Object payload, String title, String subtitle,
                         String description, String note, String label, String link, boolean flag, String detail)
    {
        code = option;
        this.payload = payload;

        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
        this.label = label;
        this.note = note;
        this.link = link;
        this.flag = flag;
        closed = false;
        this.detail = detail;

    }

    public String getLabel()
    {
        return label;
    }

    public String getDescription() { return description; }

    public String getLink()
    {
        return link;
    }

    public String getDetail(){ return detail; }

    public String getCode()
    {
        return code;
    }

    public boolean getFlag() { return flag; }

    public String getSubtitle() { return subtitle; }
}
