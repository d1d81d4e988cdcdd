package com.solrovio.app1.dbAdapterPackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Collections;

public class MyDataBaseAdapter {  //this class is the start of the database configuration in the system to run the database.
    public SQLiteDatabase db; //this variable hold the databaze instance as the system needs it
    private DataBaseHelper dbHelper; //this variable is the one that creates the databse
    private final Context context;

    //table names
    public static final String G_TABLE_NAME = "CHATGROUP"; //table for keeping the info of the groups of text messages, text group chat
    public static final String E_TABLE_NAME = "EMERGENCYCONTACTS"; //table for keeping the info of the emergency contacts of the user of the application
    public static final String M_TABLE_NAME = "MESSAGES"; //table for keeping the info of the messages sent and received in the text group chat

    //table creation statements
    public static final String DATABASE_CREATE_G = "create table CHATGROUP(GROUPNAME text not null primary key, GROUPTOPIC text not null, GROUPIMAGE text, GROUPSID text, GROUPSTATUS text default unfollow, UNREAD text);";
    /**
     * PHONE is the primary key, so each number can appear at most once.
     */
    public static final String DATABASE_CREATE_E = "create table EMERGENCYCONTACTS(PHONE text primary key, CONTACTNAME text not null, EMERGENCY text not null, STATUS text, IMAGE text);";
    /**
     * AUTOINCREMENT keeps IDM values from being reused after rows are deleted.
     */
    public static final String DATABASE_CREATE_M = "create table MESSAGES(IDM integer primary key autoincrement, SENDER text not null, MSG text not null, FECHA text, GROUPNAME_G text, SENDSTATUS text);";

    public MyDataBaseAdapter(Context context) { //this is the creation of the database with its specific name, version and main information for the operation.
        this.context = context; //get current context of the application into the database object to start the application with database references
        // Building the helper does not open or create the file. That happens in open().
        dbHelper = new DataBaseHelper(this.context); //create in the system the datbe named here if it is not created or if it does not exist
    }

    public MyDataBaseAdapter open() throws SQLException {  //this open the database, we try to make it writable by the system: it means that it will become editalbe
        // Every other method uses db, which stays null until open() has been called.
        db = dbHelper.getWritableDatabase(); //it's open because it will be closed eventually once it is not used.
        return this; //return the instance of the database with all of its information
    }

    public void close() {  //this method close the database in whatever point of time in the used, bcs finaly it has to be closed.
        db.close();
    }

    public boolean deletDB(){ //this method is used to get rid of the database once needed.
        // Needs open() first, because the path is taken from the open database.
        return context.deleteDatabase(db.getPath());
    }

    public SQLiteDatabase getDatabaseInstance() { //references the instance of the database in the system.
        return db;
    }

    public void insertEntry_E(String phn, String contactname, String emergency, String stat, String photouri) { //here we define the procedure to insert data into the table of emergency contacts
        ContentValues newValues = new ContentValues(); //Create a new row of values for the new entrie we are creating in the database table
        newValues.put("PHONE", phn);
        newValues.put("CONTACTNAME", contactname);
        newValues.put("EMERGENCY", emergency);
        newValues.put("STATUS", stat);
        newValues.put("IMAGE", photouri);
        // SQLiteDatabase.insert returns -1 instead of throwing, for example on a duplicate PHONE.
        // That result is ignored here.
        db.insert(E_TABLE_NAME, null, newValues);
    }

    public boolean insertEntry_G(String gname, String topic, String image, Integer SID) { //here we define the procedure to insert data into the table of group chat
        ContentValues newValues = new ContentValues(); //Create a new row of values to insert in the groupchat table
        newValues.put("GROUPNAME", gname);
        newValues.put("GROUPTOPIC", topic);
        newValues.put("GROUPIMAGE", image);
        newValues.put("GROUPSID", SID);
        // insert returns the new row id or -1 on failure, so false means a duplicate name or a
        // missing required value.
        long val = db.insert(G_TABLE_NAME, null, newValues);
        if(val > 0)
            return true;
        else
            return false;
    }

    public boolean insertEntry_M(String SENDER, String MSG, String FECHA, String GROUPNAME_G, String SENDSTATUS){//insert the message of a conversation in the group database table
        ContentValues newValues = new ContentValues(); //Create a new row of values to insert in the groupchat_message table
        newValues.put("SENDER", SENDER); //ni name
        newValues.put("MSG", MSG); //the message plaintext
        newValues.put("FECHA", FECHA);
        newValues.put("GROUPNAME_G", GROUPNAME_G);
        newValues.put("SENDSTATUS", SENDSTATUS);
        // False means the row was rejected, for example because SENDER or MSG is null.
        long val = db.insert(M_TABLE_NAME, null, newValues);
        if(val > 0)
            return true;
        else
            return false;
    }

    /**
     * table is "e", "g" or "m". The id is matched against CONTACTNAME, GROUPNAME or IDM
     * respectively.
     */
    public int deleteEntry(String table, String id) { //delete the chosen entry and that is why we have here two parameters, the table in which the delete it is chosen to be and the table key (for the table name) and the id name
        String where = null;
        String atable = " ";
        switch (table) {
            case "e":
                atable = E_TABLE_NAME;
                where = "CONTACTNAME=?"; //to make the relation between the emergency contacts table and the instance table
                break;
            case "g":
                atable = G_TABLE_NAME;
                where = "GROUPNAME=?"; //to make the relation between the group contacts table and the group chat table
                break;
            case "m":
                atable = M_TABLE_NAME;
                where = "IDM=?"; //to make the relation between the message id and the database saved messages record in the table
                break;
            default:
                where = "ID=?";
        }
        // A null id uses the clause "1", which matches and deletes every row of the table. The
        // return value is the deleted count.
        if (id == null)
            return db.delete(atable, "1", null);
        else
            return db.delete(atable, where, new String[]{id});
    }

    public Cursor getEntry_E() { //search every emergency contact and we will use it to post it in the screen to the listview in the screen
        Cursor cursor = db.query(E_TABLE_NAME, new String[]{"CONTACTNAME", "EMERGENCY", "IMAGE"}, null, null, null, null, null);
        return cursor;
    }

    public Cursor getEntry_G(String pick) { //search every chat in the database
        // Any pick other than "all", "follow" or "unfollow" returns null. The caller must close
        // the returned cursor.
        Cursor cursor = null;
        switch (pick) {
            case "all":
                cursor = db.query(G_TABLE_NAME, new String[]{"GROUPNAME", "GROUPTOPIC", "GROUPIMAGE"}, null, null, null, null, null);
                break;
            case "follow":
                cursor = db.query(G_TABLE_NAME, new String[]{"GROUPNAME", "GROUPTOPIC", "GROUPIMAGE"}, " GROUPSTATUS=?", new String[]{"follow"}, null, null, null);
                break;
            case "unfollow":
                cursor = db.query(G_TABLE_NAME, new String[]{"GROUPNAME", "GROUPTOPIC", "GROUPIMAGE"}, " GROUPSTATUS=?", new String[]{"unfollow"}, null, null, null);
                break;
        }
        return cursor;
    }

    public Cursor getEntry_M(String gname) { //retreive os messages from the database
        String[] columns = new String[]{"SENDER", "MSG", "FECHA", "IDM", "SENDSTATUS"};
        Cursor cursor = db.query(M_TABLE_NAME, columns, " GROUPNAME_G=?", new String[]{gname}, null, null, null);
        return cursor; //we return the cursor to get the arranged messages we get)
    }

    public String getSinlgeEntry_E(String u, String op) { //get the phone or the contact name for the emergency table
        String result = null;
        Cursor cursor = null;
        // "phone" returns the name for a phone and "usern" returns the phone for a name. Any other
        // op returns null, and no match returns "NOT EXIST".
        if (op.equals("phone"))
            cursor = db.query(E_TABLE_NAME, new String[]{"CONTACTNAME"}, " PHONE=?", new String[]{u}, null, null, null);
        else if (op.equals("usern"))
            cursor = db.query(E_TABLE_NAME, new String[]{"PHONE"}, " CONTACTNAME=?", new String[]{u}, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() < 1) // username NOT Exists
            {
                cursor.close();
                return "NOT EXIST";
            }
            // CONTACTNAME is not unique, so a "usern" lookup returns the phone of the first
            // matching row only.
            cursor.moveToFirst(); //so in here we can search the contact chat name of the contact's table specifying the phone number. "quien var es -> dame su nombre"
        }
        if (op.equals("phone")) {
            if (cursor != null){
                result = cursor.getString(cursor.getColumnIndex("CONTACTNAME"));
            }
        }else if (op.equals("usern")){
            if(cursor != null){
                result = cursor.getString(cursor.getColumnIndex("PHONE"));
            }
        }
        if(cursor!=null)
            cursor.close();
        return result;
    }

    public String getSinlgeEntry_G(String d, String op) { //get data froma single element of the group table
        String result = null;
        Cursor cursor = null;
        // "group" returns the topic for a name, and "topic" returns the name of the first group
        // with that topic. No match returns "NOT EXIST".
        if (op.equals("group")) //we get the topic of the group by giving its name, or the name by giving its topic
            cursor = db.query(G_TABLE_NAME, null, " GROUPNAME=?", new String[]{d}, null, null, null);
        else if (op.equals("topic"))
            cursor = db.query(G_TABLE_NAME, null, " GROUPTOPIC=?", new String[]{d}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() < 1) // group NOT Exists
            {
                cursor.close();
                return "NOT EXIST";
            }
            cursor.moveToFirst(); //so in here we can search the group name data of the chat table specifying the requested group name. "de quien lo quiero -> dame su nombre y dependiendo dde que sea (topic or name)"
        }
        if (op.equals("group")) { //so we get the selected data of the group.
            if (cursor != null)
                result = cursor.getString(cursor.getColumnIndex("GROUPTOPIC"));
        } else if (op.equals("topic")) {
            if (cursor != null)
                result = cursor.getString(cursor.getColumnIndex("GROUPNAME"));
        }
        if(cursor!=null)
            cursor.close();
        return result; //the result of the first matching row
    }

    public int updateEntry_E(String gname, String phone, String em) { //updates the contact name and emergency of the emergency contact with the given phone
        ContentValues updatedValues = new ContentValues(); //get the updating values ready
        updatedValues.put("CONTACTNAME", gname);
        updatedValues.put("EMERGENCY", em);
        String where = "PHONE=?"; //the new values of each one of the columns are now set with their new values
        return db.update(E_TABLE_NAME, updatedValues, where,new String[]{phone}); //this is the update of the row if they intersect
    }

    /**
     * option is "name", "topic", "image" or "status". Because GROUPNAME is the primary key, the
     * result is 0 or 1.
     */
    public int updateEntry_G(String option, String value, String gname) { //updates the group chat in the table by the specific element.
        ContentValues updatedValues = new ContentValues(); //get the updating values ready
        int index;
        switch (option) { //here we specify what columns we are going to be updating
            case "name":
                index = 0;
                break;
            case "topic":
                index = 1;
                break;
            case "image":
                index = 2;
                break;
            case "status":
                index = 3;
                break;
            default:
                index = -1;
        }
        String put = null;
        switch (index){ //we are going to create our put message to schedule the columnes to update
            case 0:
                put = "GROUPNAME";
                break;
            case 1:
                put = "GROUPTOPIC";
                break;
            case 2:
                put = "GROUPIMAGE";
                break;
            case 3:
                put = "GROUPSTATUS";
                break;
        }
        updatedValues.put(put, value); //here we just punt the new value into the chosen and sepecified column have chosen
        // The row is always found by its current name, so option "name" renames that group.
        String where = "GROUPNAME=?";
        return db.update(G_TABLE_NAME, updatedValues, where, new String[]{gname}); //here we do the update of all of the columns for the choosen group in the chat table they intersect.
    }

    public int updateEntry_M(String sendst, String whereIm){ //updates the status of the message and wherever it is place in the database records
        ContentValues updatedValues = new ContentValues(); //get the updating values ready
        updatedValues.put("SENDSTATUS", sendst);
        String where = "IDM=?"; //the new values of each one of the columns are now set with their new values
        return db.update(M_TABLE_NAME, updatedValues, where, new String[]{whereIm}); //this is the update of the row if they intersect
    }

    public Cursor getUnavailableEntry_E(String usern) { //this is used tu update the listview that has the contact tables, to show there the chat names that are offline and online
        // The argument is matched against the STATUS column. The caller must close the cursor.
        Cursor cursor = db.query(E_TABLE_NAME, new String[]{"CONTACTNAME", "EMERGENCY", "IMAGE"}, " STATUS=?", new String[]{usern}, null, null, null);
        return cursor;
    }

    public String getEmergenciesEntry_E(String pho){ //get the emergency of the entry by the phone.
        String value;
        Cursor cursor = db.query(E_TABLE_NAME, new String[]{"EMERGENCY"}, " PHONE=?", new String[]{pho}, null, null, null);
        // This assumes the phone exists. With no row, moveToFirst returns false and reading the
        // column throws.
        cursor.moveToFirst(); //go to the first column which it will be one single row because it must not be repeated.
        value = (cursor.getString(cursor.getColumnIndex("EMERGENCY")));
        cursor.close();
        return value;
    }

    //get the group messages length so if is too large, we can clear the oldest ones and load them from the server
    public int getGroupMessagesLength(String group) {
        String[] columns = new String[]{"SENDER"};
        // Only the count is needed, so a single column is enough.
        Cursor cursor = db.query(M_TABLE_NAME, columns, " GROUPNAME_G=?", new String[]{group}, null, null, null);
        int res = cursor.getCount();
        cursor.close();
        return res; //we return the count of messages of the group
    }

    //create a delete query to delete older messages in a particular group
    public boolean deleteOlderMessages(String group, int limit) {
        // Age is judged by sorting FECHA as text, so dates must be stored in a form that sorts by
        // time. For example, a limit of 50 deletes the group's 50 rows with the smallest FECHA.
        String query = "DELETE FROM "+MyDataBaseAdapter.M_TABLE_NAME+" WHERE IDM " +
                "IN (SELECT IDM FROM "+MyDataBaseAdapter.M_TABLE_NAME+" WHERE GROUPNAME_G=? ORDER BY FECHA ASC LIMIT "+limit+")";
        try {
            db.execSQL(query, new String[]{group});
            return true;
        }catch (SQLException e){
            e.printStackTrace();
            return false;
        }
    }

    //delete all the messages of a particular group
    public int clearGroupChat(String group) {
        int res = 0;
        res = db.delete(M_TABLE_NAME, "GROUPNAME_G=?", new String[]{group});
        return res;
    }

    //get the last message record to get its ID and post it to the server to get following messages to
    //this one.
    public Cursor getLastMessageID(String group){
        // Also sorts FECHA as text. The cursor has 0 or 1 row and must be closed by the caller.
        String query = "SELECT IDM, FECHA FROM "+M_TABLE_NAME+" WHERE GROUPNAME_G=? ORDER BY FECHA DESC LIMIT 1";
        Cursor c = db.rawQuery(query, new String[]{group});
        return c;
    }

    //delete contacts based on the phone numbers and returns the deleted contacts count
    public int deleteContacts(String[] phones){
        int res = 0;
        // One placeholder per number; a null array binds nothing and deletes nothing.
        String marks = phones == null ? "?" : TextUtils.join(",", Collections.nCopies(phones.length, "?"));
        res = db.delete(E_TABLE_NAME, "PHONE IN (" + marks + ")", phones);
        return res;
    }

    //return if a phone number exists in the contact list.
    public Boolean phoneExists(String phone){
        Cursor c = db.query(E_TABLE_NAME, new String[]{"PHONE"}, " PHONE=?", new String[]{phone}, null, null, null);
        boolean result = false;
        if(c.getCount()>=1)
            result = true;
        c.close();
        return result;
    }

    //returns true if the group is stored with the unfollow status, else false
    public Boolean groupFollowed(String group){
        Cursor c = db.rawQuery("select GROUPNAME from "+G_TABLE_NAME+" where GROUPSTATUS=? AND GROUPNAME=?",
                new String[]{"unfollow",group});
        boolean result = false;
        if(c.getCount()>=1)
            result = true;
        c.close();
        return result;
    }

    //update emergency status using the phone number
    public int updatebyPhone(String phone, String status){
        int res = 0;
        ContentValues updatedValues = new ContentValues(); //get the updating values ready
        updatedValues.put("STATUS", status); //the new values of each one of the columns are now set with their new values
        String where = "PHONE=?";
        res = db.update(E_TABLE_NAME, updatedValues, where, new String[]{phone});
        return res;
    }

    //get emergency by phone
    public String getEmergency(String phone) //search the status of the emergency chat by the phone number. so here we search for a phone and we want to get from the table the status for the person that has that phone number.
    {
        String emergency;
        Cursor cursor = db.query(E_TABLE_NAME, new String[]{"EMERGENCY"}, " PHONE=?", new String[]{phone}, null, null, null); //create cursor to get all the values
        if(cursor.getCount()<1) //check if the number is assocaited with a user first
        {
            cursor.close();
            return "NOT EXIST";
        }else{
            cursor.moveToFirst(); //go to the first column which it will be one single row because it must not be repeated.
            emergency = cursor.getString(cursor.getColumnIndex("EMERGENCY")); //here I get the emergency value of the entry
            cursor.close();
            return emergency;
        }
    }

    //get image by phone: The image stores the path of the directory to the file image storage
    public String getImage(String phone) //search the image related to the emergency chat of the phone number.
    {
        String image;
        Cursor cursor = db.query(E_TABLE_NAME, new String[]{"IMAGE"}, " PHONE=?", new String[]{phone}, null, null, null); //create cursor to get all the values
        if(cursor.getCount()<1) //check if the number is assocaited with a user first
        {
            cursor.close();
            return "NOT EXIST";
        }else{
            cursor.moveToFirst(); //go to the first column which it will be one single row because it must not be repeated.
            image = cursor.getString(cursor.getColumnIndex("IMAGE")); //here I get the image value of the entry
            cursor.close();
            return image;
        }
    }

    //get the SIDs of all the groups
    public Cursor getGroupSIds(){
        // One row per stored group in any status. The caller must close the cursor.
        Cursor c = db.query(G_TABLE_NAME, new String[]{"GROUPSID"}, null, null, null, null, null);
        return c;
    }

}
