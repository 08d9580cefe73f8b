package com.ixleria.gaokao.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 内部存储数据库操作帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ixleriaGaokao.db";//数据库名字
    /**
     * Raising this version runs onUpgrade, which wipes every stored user, course, stage, subject
     * and setting.
     */
    private final static int DB_VERSION = 1;//数据库版本

    protected static final String TABLE_USER = "user";//用户表
    protected static final String TABLE_SUBJECT = "subject";//科目表
    protected static final String TABLE_STAGE = "stage";//阶段表
    protected static final String TABLE_COURSE = "course";//课程表
    protected static final String TABLE_SETTING = "setting";//用户设置

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Every statement uses "if not exists", so re-running this after the drops in onUpgrade, or
     * against an existing file, does not fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //用户ID user_id
        //sessionId sid
        //邮箱 email
        //地区 region1 region2
        //年级 school
        //真实姓名 real_name
        //手机号 mobile_number
        //绑定的邮箱 binding_email
        //绑定的手机号 binding_mobile
        //qq号 qq_number
        //住址 address
        //性别  int sex

        String sql = "create table if not exists "
                + TABLE_USER
                + "(user_id varchar(100) primary key, sid varchar(50), user_name varchar(50), email varchar(50)"
                + ",sex int ,school varchar(30),role varchar(30), region1 varchar(30), region2 varchar(30), real_name "
                + " varchar(50), " + "mobile_number varchar(50),"
                + "nick_name varchar(50), binding_email varchar(50)," +
                "binding_mobile varchar(50),qq_number varchar(20), address  varchar(100), company varchar(30))";
        // user_id is the primary key, so this table holds at most one row per user.
        db.execSQL(sql);

        //课程ID id,自增
        //用户ID  user_id
        //城市Id  cityId
        //年级 asId
        //科目ID subjectId
        //阶段ID stageId
        //父节点ID parentNodeId
        //视频/文档点 courseType
        //是否新增  isNew
        //是否是试听  isFree
        //视频ID  cwCode
        //节点名称 name
        //节点下载进度 downloadProgress
        //节点下载状态 downloadState
        //网络课程播放等级  level
        //录播队列的播放进度(recordTime)
        //录播队列的播放状态(playState)
        String sql_course = "create table if not exists "
                + TABLE_COURSE
                + " (id integer primary key AUTOINCREMENT, user_id varchar(50),cityId varchar(50), asId varchar(50), subjectId varchar(50), stageId varchar(50),nodeId varchar(50)" +
                ", parentNodeId varchar(50), courseType varchar(30), isNew varchar(20),isFree varchar(20), cwCode varchar(50),name varchar(50)" +
                ", downloadProgress varchar(50),downloadState varchar(50), level varchar(50),recordTime integer ,playState integer )";
        // Rows are unique only by id. Any rule against duplicate user, city, asId, subject and
        // stage rows is left to callers checking before they insert.
        db.execSQL(sql_course);

        //自增ID id
        //用户ID  user_id
        //城市Id  cityId
        //年级 asId
        //科目ID subjectId
        //科目名称  name
        //可用状态  available
        //课程ID courseId
        //过期时间 expired
        //是否有试听权限  hasTry
        //是否已学完 isFinished
        //是否正在学习  onLearning
        String sql_subject = "create table if not exists "
                + TABLE_SUBJECT
                + " (id integer primary key AUTOINCREMENT, user_id varchar(50),cityId varchar(50), asId varchar(50), subjectId varchar(50), name varchar(50)" +
                ",available varchar(50), courseId varchar(50), expired varchar(30), hasTry varchar(20)" +
                ",isFinished varchar(20), onLearning varchar(50) )";
        db.execSQL(sql_subject);

        //自增ID id
        //用户ID  user_id
        //城市Id  cityId
        //年级 asId
        //科目ID subjectId
        //是否新增 isNew
        //阶段ID stageId
        //阶段名称 name
        String sql_stage = "create table if not exists "
                + TABLE_STAGE
                + " (id integer primary key AUTOINCREMENT, user_id varchar(50),cityId varchar(50), asId varchar(50), subjectId varchar(50), isNew varchar(50),stageId varchar(50), name varchar(50))";
        db.execSQL(sql_stage);

        // The flags are declared varchar, so SQLite stores the ints as text. Cursor.getInt turns
        // them back into numbers when read.
        String sql_setting = "create table if not exists " + TABLE_SETTING
                + " (id integer primary key AUTOINCREMENT, user_id varchar(50), onlyWifiPlay varchar(30), onlyWifiDownload varchar(30))";
        db.execSQL(sql_setting);

    }

    /**
     * There is no migration. Every table is dropped and rebuilt empty, whatever oldVersion and
     * newVersion are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_USER);
        db.execSQL("drop table if exists " + TABLE_SUBJECT);
        db.execSQL("drop table if exists " + TABLE_STAGE);
        db.execSQL("drop table if exists " + TABLE_COURSE);
        db.execSQL("drop table if exists " + TABLE_SETTING);
        onCreate(db);
    }



}
