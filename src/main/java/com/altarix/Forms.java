/*
 * Saves the server's form list into the local "forms" table and reads it back by project.
 * parseForms clears the table and reads a form count from the parser. Each form is a header line
 * followed by nested, counted blocks of segments, groups, questions and project lines, and the
 * whole block is kept as text in the data column. getForms joins forms to project_forms and
 * projects to list form headers sorted by name.
 */
package com.altarix;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.altarix.models.FormHdr;

import java.util.ArrayList;
import java.util.Arrays;

public class Forms {

    public void parseForms(AltaRix app,HttpResParser parser){

        try{

            SQLiteDatabase sql = AltaRix.sql.getWritableDatabase();

            // The table is emptied first. A parse that fails partway therefore leaves only the
            // forms inserted before the failure, because the exception is printed and not
            // rethrown.
            sql.execSQL("delete from forms");

            int formCnt=Integer.parseInt(parser.getNextLine());
            Log.v("Form List: ","formCnt="+formCnt);
            for(int m=0;m<formCnt;m++){

                    FormHdr h=new FormHdr();
                    // b rebuilds the form's text line by line, with each count written back as a
                    // number plus newline. For example, one segment holding one group of two
                    // questions is stored as header, 1, segment, 1, group, 2, q1, q2, then the
                    // project count and its lines.
                    StringBuffer b=new StringBuffer();

                    String rawHdr=parser.getNextLine();

                    Log.v("Form List: ","raw hdr line:"+rawHdr);
                    b.append(rawHdr+"\n");

                    // Fields are split on the literal token $$*$$, with each $ and * escaped for
                    // the regex. Indices 0 to 3 are the id, title, project id and project name. A
                    // line with fewer than four fields throws and ends the whole parse.
                    String[] hdr= TextUtils.split(rawHdr,"\\$\\$\\*\\$\\$");
                    Log.v("Form List: ","hdr :"+Arrays.toString(hdr));
                    Log.v("Form List: ","hdr count:"+hdr.length+" [1]="+hdr[1]);

                    h.setId(hdr[0]);
                    h.setTitle(hdr[1]);
                    h.setProjectID(hdr[2]);
                    h.setProjectName(hdr[3]);

                    // Per form: a segment count, then for each segment its line and a group count,
                    // then for each group its line, a question count and that many question lines.
                    int segCnt = Integer.parseInt(parser.getNextLine());

                    b.append(segCnt+"\n");

                    for (int i=0;i<segCnt;i++){

                            String seg=parser.getNextLine();
                            b.append(seg+"\n");

                            int grpCnt = Integer.parseInt(parser.getNextLine());
                            b.append(grpCnt+"\n");

                            for(int j=0;j<grpCnt;j++){

                                String groupLine=parser.getNextLine();
                                b.append(groupLine+"\n");

                                int qCnt = Integer.parseInt(parser.getNextLine());
                                b.append(qCnt+"\n");

                                for(int k=0;k<qCnt;k++){
                                    String q=parser.getNextLine();
                                    b.append(q+"\n");
                                }

                            }
                    }


                    // After the segments comes a count of project lines; these lines are stored
                    // but not parsed.
                    int projectCnt=Integer.parseInt(parser.getNextLine());
                    b.append(projectCnt+"\n");

                    for(int d=0;d<projectCnt;d++){
                        b.append(parser.getNextLine()+"\n");
                    }



                    ContentValues values = new ContentValues();
                    values.put("formID",h.getId());
                    values.put("projectID",h.getProjectID());
                    values.put("formName",h.getTitle());
                    values.put("projectName",h.getProjectName());
                    values.put("data",b.toString());


                    Log.v("Form List: ","adding form hdr:"+h.getTitle());

                    sql.insert("forms",null,values);

            }

        }
        catch (Exception ex){
            ex.printStackTrace();

        }
        finally{
        }



    }


    /**
     * An empty project name lists every form, and the left joins keep forms with no project link,
     * whose project ID is then null. A non-empty name filters on p.projectName, which drops those
     * unlinked rows. A form linked to several projects appears once per link. Every FormHdr gets
     * the project name that was passed in.
     */
    public ArrayList<FormHdr> getForms(String project){


        ArrayList<FormHdr> forms=new ArrayList<FormHdr>();

        Cursor c=null;

        try {

            String sql = "select f.id,formName,f.formID,pf.projectID from forms as f " +
                    "left join project_forms as pf on f.formID=pf.formID " +
                    "left join projects as p on pf.projectID=p.projectID ";

            if (!project.equals("")) {
                // sqlEscapeString wraps the name in single quotes and doubles any quotes inside
                // it.
                sql += "where p.projectName=" + DatabaseUtils.sqlEscapeString(project) + " ";
            }

            sql += "order by formName";

            c = AltaRix.sql.getDB().rawQuery(sql, null);

            if (c.getCount() > 0) {
                c.moveToPosition(0);
                while (!c.isAfterLast()) {

                    FormHdr f = new FormHdr();
                    // Indexes follow the select list: 0 is the row id (unused), 1 formName, 2
                    // formID, 3 projectID.
                    f.setId(c.getString(2));

                    f.setProjectID(c.getString(3));
                    f.setProjectName(project);

                    f.setTitle(c.getString(1));
                    forms.add(f);
                    c.moveToNext();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return forms;
    }
}
