package chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A study that the chart can draw: its definition from the study config (code, names, chart
 * placement, group, subscription service ids, parameters) and the user's choices for it (enabled,
 * selected, context key, parameter values).
 */
public class Study
{
    private final String code;
    private final String name;
    private final String description;
    private final String shortDescription;
    private final int chartType;
    private final StudyGroup group;
    private final String serviceIds;
    private final List<StudyParameter> parameters = new ArrayList<StudyParameter>();

    private boolean enabled = true;
    private boolean selected;
    private String contextKey;

    public Study(String code, String name, String description, String shortDescription, int chartType, StudyGroup group, String serviceIds)
    {
        this.code = code;
        this.name = name;
        this.description = description;
        this.shortDescription = shortDescription;
        this.chartType = chartType;
        this.group = group;
        this.serviceIds = serviceIds;
    }

    public String getKey()
    {
        return code;
    }

    public String getStudyId()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /** Where the study is drawn, a {@link ChartSettings.ChartPlacement} value. */
    public int getChartType()
    {
        return chartType;
    }

    public StudyGroup getGroup()
    {
        return group;
    }

    public String getServiceIds()
    {
        return serviceIds;
    }

    public List<StudyParameter> getParameters()
    {
        return parameters;
    }

    public void addParameter(StudyParameter parameter)
    {
        parameters.add(parameter);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setContextKey(String contextKey)
    {
        this.contextKey = contextKey;
    }

    /** Gives every parameter the default of the sec type. */
    public void setSecType(String secType)
    {
        for (StudyParameter parameter : parameters)
            parameter.setValueFor(secType);
    }

    /** Sets the parameters named in the map, by parameter code; the others keep their values. */
    public void setValues(Map<String, String> valuesById)
    {
        for (StudyParameter parameter : parameters)
        {
            String value = valuesById.get(parameter.getCode());
            if (value != null)
                parameter.setValue(value);
        }
    }

    /** "code|param=value|param=value", as StudyManager stores the selection. */
    public String getParamString()
    {
        StringBuilder sb = new StringBuilder(code);
        for (StudyParameter parameter : parameters)
            sb.append("|").append(parameter.toKeyValue());
        return sb.toString();
    }

    /** The study as the chart request names it for the sec type: "code;param=value;...". */
    public String getValue(String secType)
    {
        StringBuilder sb = new StringBuilder(code);
        for (StudyParameter parameter : parameters)
        {
            if (parameter.getValue() == null)
                parameter.setValueFor(secType);
            sb.append(";").append(parameter.toQueryString(secType));
        }
        return sb.toString();
    }

    public Study copy()
    {
        Study copy = new Study(code, name, description, shortDescription, chartType, group, serviceIds);
        for (StudyParameter parameter : parameters)
        {
            StudyParameter p = parameter.copy();
            p.setValue(parameter.getValue());
            copy.parameters.add(p);
        }
        copy.enabled = enabled;
        copy.selected = selected;
        copy.contextKey = contextKey;
        return copy;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
