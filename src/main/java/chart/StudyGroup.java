/*
 * Holds one named group of studies under a group id, keeping its studies in insertion order in a
 * mutable list that getStudies exposes directly and that StudyConfigParser fills through addStudy.
 */
package chart;

import java.util.ArrayList;
import java.util.List;

public class StudyGroup
{
    private final List<Study> studies = new ArrayList<>();

    private final String groupId;
    private final String groupName;

    public StudyGroup(String groupId, String groupName)
    {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public List<Study> getStudies()
    {
        return studies;
    }

    public void addStudy(Study study)
    {
        studies.add(study);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and the hash use only the id, so two groups with the same id but different
        // names are equal; StudyConfigParser's contains checks rely on this.
        return (o instanceof StudyGroup) && ((StudyGroup) o).groupId.equals(groupId);
    }

    @Override
    public int hashCode()
    {
        return groupId.hashCode();
    }

    @Override
    public String toString()
    {
        return groupName + "(" + groupId + ")";
    }

}
