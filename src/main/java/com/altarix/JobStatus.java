/*
 * Holds a fixed table of job statuses, each with an id, display name, short code and colour, plus
 * the statuses each one may move to. The data lives in static maps that the constructor recreates
 * and fills. The static lookups therefore read whatever the most recent construction built, and a
 * JobStatus must be constructed before getId, getStatus or getList is called.
 */
package com.altarix;

import java.util.ArrayList;
import java.util.HashMap;

public class JobStatus
{
    /**
     * Keyed by status id and filled together by addStatus; ids is the reverse map from name to id.
     */
    private static HashMap<Integer, String> statuses;
    private static HashMap<Integer, String> statusCodes;
    private static HashMap<Integer, String> colours;
    private static HashMap<String, Integer> ids;
    /**
     * Maps a current status id to the ids offered next, the current one included. Only ids 0, 1
     * and 5 have entries.
     */
    private static HashMap<Integer, ArrayList<Integer>> statusList;


    public JobStatus()
    {
        statuses = new HashMap<Integer, String>();
        statusCodes = new HashMap<Integer, String>();
        colours = new HashMap<Integer, String>();
        ids = new HashMap<String, Integer>();
        statusList = new HashMap<Integer, ArrayList<Integer>>();

        // Ids are not sequential.
        addStatus(0,"Not Started","NS","#8ABCFF");
        addStatus(10,"Suspended","SU","#F4B400");
        addStatus(11,"Resume","RE","#4FC3F7");
        addStatus(5,"Completed","C","#a3a3a3");
        addStatus(1,"Started","S","#90CF75");

        ArrayList<Integer> initStatus = new ArrayList<Integer>();
        initStatus.add(0);
        initStatus.add(1);
        statusList.put(0,initStatus);

        ArrayList<Integer> startStatus = new ArrayList<Integer>();
        startStatus.add(1);
        startStatus.add(5);
        statusList.put(1,startStatus);

        ArrayList<Integer> completedStatus = new ArrayList<Integer>();
        completedStatus.add(5);
        statusList.put(5, completedStatus);

    }

    /**
     * Writes the id into all four maps. Adding a name that already exists points the name lookup
     * at the newer id.
     */
    public void addStatus(Integer statusId, String statusName, String statusCode, String statusColor)
    {
        statusCodes.put(statusId, statusCode);
        colours.put(statusId, statusColor);
        statuses.put(statusId, statusName);
        ids.put(statusName, statusId);
    }

    /**
     * Unknown names map to 0, the "Not Started" id. For example, getId("Paused") returns 0, while
     * getId("Completed") returns 5.
     */
    public static Integer getId(String statusName)
    {
        Integer statusId = ids.get(statusName);
        if (statusId == null)
            statusId = 0;
        return statusId;
    }

    public String getCode(Integer statusId)
    {
        // Unregistered ids give an empty string rather than null.
        if (statusCodes.containsKey(statusId))
            return statusCodes.get(statusId);
        else
            return "";
    }

    public String getColor(Integer statusId)
    {
        // Unregistered ids fall back to a fixed default colour.
        if (colours.containsKey(statusId))
            return colours.get(statusId);
        else
            return "#336699";
    }

    public static String getStatus(Integer statusId)
    {
        // Returns null for an id that addStatus never registered.
        return statuses.get(statusId);
    }

    /**
     * Turns the allowed next ids into display names. For example, getList(1) gives {"Started",
     * "Completed"}, and getList(10) gives null because Suspended has no entry.
     */
    public static String[] getList(int statusId)
    {
        ArrayList<Integer> statusIds = statusList.get(statusId);

        if (statusIds == null)
            return null;

        String[] list = new String[statusIds.size()];

        for (int i=0; i< statusIds.size(); i++)
        {
            list[i] = getStatus(statusIds.get(i));
        }

        return list;
    }


}
