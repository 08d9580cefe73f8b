/*
 * Groups the string and int constants the downloader shares: SQLite table and column names with
 * the DDL built from them, file open modes, and network type codes. Each DDL string is a constant
 * expression, so it is fixed at compile time and inlined into callers, which must be recompiled
 * after a change. The upgrade statements only drop a table, so the matching create statement has
 * to run afterwards to recreate it empty.
 */
package com.ixleria.downloader.utils;

/**
 * Holds only constants in nested classes. As a worked example, TB_TASK_SQL_CREATE expands to
 * CREATE TABLE IF NOT EXISTS task_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, base_url CHAR,
 * real_url CHAR, file_path CHAR, onThreadProgress INTEGER, file_length INTEGER, cityId CHAR, asId
 * CHAR, subjectId CHAR, stageId CHAR, nodeId CHAR ). The task and thread tables share the column
 * names base_url, real_url, file_path, cityId, asId, subjectId, stageId and nodeId. The thread
 * table's own id column is a CHAR named id, separate from its integer _id key.
 */
public final class Constants {

    /* 数据库相关 */
    public static final class DBCons {
    	/* Task Table begin*/
    	/** 下载基础信息表名 */
    	public static final String TB_TASK = "task_info";
    	/** 基本URL*/
    	public static final String TB_TASK_URL_BASE = "base_url";
    	/** 真实URL*/
    	public static final String TB_TASK_URL_REAL = "real_url";
    	/** 文件路径*/
    	public static final String TB_TASK_FILE_PATH = "file_path";
    	/** 每个线程下载进度*/
    	public static final String TB_TASK_PROGRESS = "onThreadProgress"; 
    	/** 文件大小*/
    	public static final String TB_TASK_FILE_LENGTH = "file_length";
    	/** 城市ID*/
    	public static final String TB_TASK_CITYID = "cityId";
    	/** 用户ID*/
    	public static final String TB_TASK_ASID	= "asId";
    	/** 学科ID*/
    	public static final String TB_TASK_SUBJECTID = "subjectId";
    	/** 学段ID*/
		public static final String TB_TASK_STAGEID	= "stageId";
		/** 节点/视频 ID*/
		public static final String TB_TASK_NODEID	= "nodeId";

		/* Task Table end*/


		/** 创建任务表sql语句 */
		public static final String TB_TASK_SQL_CREATE = "CREATE TABLE IF NOT EXISTS "+TB_TASK+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ TB_TASK_URL_BASE
				+" CHAR, "+TB_TASK_URL_REAL+" CHAR, "+TB_TASK_FILE_PATH+ " CHAR, "+TB_TASK_PROGRESS +" INTEGER, "+TB_TASK_FILE_LENGTH+" INTEGER, "
				+TB_TASK_CITYID+" CHAR, "+TB_TASK_ASID+ " CHAR, "+TB_TASK_SUBJECTID+" CHAR, "
				+TB_TASK_STAGEID+" CHAR, "+TB_TASK_NODEID+" CHAR )";
		/** 升级任务表sql语句 */
		public static final String TB_TASK_SQL_UPGRADE = "DROP TABLE IF EXISTS "+TB_TASK;

		/* Thread Table begin*/
		/** 线程信息表名 */
		public static final String TB_THREAD = "thread_info";
		/** 线程ID*/
		public static final String TB_THREAD_ID = "id";
		/** URL*/
		public static final String TB_THREAD_URL_BASE = "base_url";
		/** 真实URL*/
		public static final String TB_THREAD_URL_REAL = "real_url";
		/** 文件路径*/
		public static final String TB_THREAD_FILE_PATH = "file_path";
		/** 线程起始位置*/
		public static final String TB_THREAD_START = "start";
		/** 线程终止位置*/
		public static final String TB_THREAD_END = "end";
		/** 城市ID*/
    	public static final String TB_THREAD_CITYID = "cityId";
    	/** 用户ID*/
    	public static final String TB_THREAD_ASID	= "asId";
    	/** 学科ID*/
    	public static final String TB_THREAD_SUBJECTID = "subjectId";
    	/** 学段ID*/
		public static final String TB_THREAD_STAGEID	= "stageId";
		/** 节点/视频 ID*/
		public static final String TB_THREAD_NODEID	= "nodeId";

		/** 创建线程表sql语句 */
		public static final String TB_THREAD_SQL_CREATE = "CREATE TABLE IF NOT EXISTS "+TB_THREAD+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+TB_THREAD_URL_BASE+" CHAR, "+TB_THREAD_URL_REAL+ " CHAR, "+TB_THREAD_FILE_PATH+" CHAR, "+TB_THREAD_START+" INTEGER, "+
				TB_THREAD_END+" INTEGER, "+TB_THREAD_ID+" CHAR, "+TB_THREAD_CITYID+ " CHAR, "
				+TB_THREAD_ASID+" CHAR, "+TB_THREAD_SUBJECTID+" CHAR, "+TB_THREAD_STAGEID+ " CHAR, "+TB_THREAD_NODEID+" CHAR )";
		/** 升级线程表sql语句 */
		public static final String TB_THREAD_SQL_UPGRADE = "DROP TABLE IF EXISTS "+TB_THREAD;
		/* Thread Table end*/


    	/* Download Table begin*/
		/** 下载信息表名*/
        public static final String DOWNLOAD_TABLENAME = "download_info";
        /** 用户ID*/
        public static final String DOWNLOAD_USERID = "user_id";
        /** cookie ID*/
        public static final String DOWNLOAD_ASID = "asId";
        /** 城市ID*/
        public static final String DOWNLOAD_CITYID = "cityId";
		/** 学科ID*/
		public static final String DOWNLOAD_SUBJECTID = "subjectId";
        /** 视频ID*/
		public static final String DOWNLOAD_VID = "vId";
		/** 文件状态*/
		public static final String DOWNLOAD_STATE = "state";
        /** 文件路径*/
        public static final String DOWNLOAD_PATH = "path";
        /** 进度*/
        public static final String DOWNLOAD_PROGRESS = "progress";
        /** 文件大小*/
        public static final String DOWNLOAD_FILELENGTH = "file_length";
        /** 文件缓存路径*/
        public static final String DOWNLOAD_CACHEDIR = "cache_dir";
        /** 文件名 */
        public static final String DOWNLOAD_FILENAME = "cache_filename";

        /** 创建Download表sql语句 */
        public static final String DOWNLOAD_SQL_CREATE = "CREATE TABLE IF NOT EXISTS "+DOWNLOAD_TABLENAME+
        		"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+DOWNLOAD_USERID+" CHAR, "+DOWNLOAD_ASID+" CHAR, "+
				DOWNLOAD_CITYID+" CHAR, "+DOWNLOAD_SUBJECTID+" CHAR, "+DOWNLOAD_VID+" CHAR, "+DOWNLOAD_STATE+
				" INTEGER, "+DOWNLOAD_PATH+" CHAR, "+DOWNLOAD_PROGRESS+ " INTEGER, "+DOWNLOAD_FILELENGTH+" INTEGER, "+DOWNLOAD_CACHEDIR+ " CHAR, "+ DOWNLOAD_FILENAME + " CHAR)";

		/** 升级Download表sql语句 */
		public static final String DOWNLOAD_SQL_UPGRADE = "DROP TABLE IF EXISTS "+DOWNLOAD_TABLENAME;
		/* Download Table end*/
    }

	/** 定义文件访问模式 */
	public static final class AccessModes {
		/** 以只读方式打开文件 */
		public static final String ACCESS_MODE_R = "r";
		/** 以读写方式打开文件 */
		public static final String ACCESS_MODE_RW = "rw";
		/** 以读写方式打开文件,同步磁盘上数据和元数据的更新 */
		public static final String ACCESS_MODE_RWD = "rwd";
		/** 以读写方式打开文件,同步磁盘上数据的更新 */
		public static final String ACCESS_MODE_RWS = "rws";
	}

	/**
	 * 定义网络连接类型
	 */
	public static final class NetType {
		/** 没有可用的网络 */
		public static final int INVALID = 0;
		/** WAP网络 */
		public static final int WAP = 1;
		/** 2G网络 */
		public static final int G2 = 2;
		/** 3G网络 */
		public static final int G3 = 3;
		/** Wi - fi网络 */
		public static final int WIFI = 4;
		/** 非 WiFi网络 */
		public static final int NO_WIFI = 5;

	}

}
