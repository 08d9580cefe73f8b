/*
 * Stores and reads course tree nodes in the SQLite table course; every row is scoped by user_id,
 * cityId and asId, and subjectId plus nodeId name a node within that scope. One instance, built by
 * getInstance, holds the DatabaseHelper that every method opens the database through. Writes go
 * through insert, which keeps a node's stored download and play values when the node already
 * exists, and through narrow updates of the download or play columns. Reads rebuild trees: level-1
 * rows are loaded first, then recursive child queries on parentNodeId attach each node's children
 * and parent. Some of these walks keep only children of level-2 nodes that are in chosen download
 * states.
 */
package com.ixleria.gaokao.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixleria.gaokao.home.entity.CourseNodeEntity;

import java.util.ArrayList;
import java.util.List;

public class CourseHelper {

	/**
	 * Cached single instance. getInstance creates it on the first call and returns the same object
	 * on every later call.
	 */
	private static CourseHelper courseHelper;
	/**
	 * Static, and assigned only in the constructor, so every method uses the helper built from the
	 * Context of that first getInstance call.
	 */
	private static DatabaseHelper dbHelper;

	/**
	 * The context is used only when no instance exists yet. A Context passed on any later call is
	 * ignored.
	 */
	public static CourseHelper getInstance(Context context) {
		if (courseHelper == null) {
			courseHelper = new CourseHelper(context);
		}
		return courseHelper;
	}

	private CourseHelper(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Upserts one node keyed on user_id, cityId, asId, subjectId and nodeId. A null entity is a
	 * no-op. stageId and parentNodeId are stored but are not part of the key, so a node whose
	 * stage changes is updated in place rather than duplicated.
	 */
	public void insert(String user_id,String cityId,String asId,CourseNodeEntity entity) {

		if (entity != null) {

			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// isExist checks the same five-column key that the update's where clause uses. On a
			// match, query re-reads the stored row, which also loads its full subtree through
			// getChilds, so that the stored download and play values can be carried over.
			if (isExist(user_id,cityId,asId,entity.getSubjectId(), entity.getNodeId())) {
				// 更新，保留已有的下载和播放记录
				CourseNodeEntity courseNodeEntity = query(user_id,cityId,asId,entity.getSubjectId(), entity.getNodeId());

				ContentValues values = new ContentValues();
				values.put("user_id", user_id);
				values.put("cityId", cityId);
				values.put("asId", asId);
				values.put("subjectId", entity.getSubjectId());
				values.put("stageId", entity.getStageId());
				values.put("nodeId", entity.getNodeId());
				values.put("parentNodeId", entity.getParentNodeId());

				values.put("courseType", entity.getType());
				values.put("isNew", entity.getIsNew());
				values.put("isFree", entity.getIsFree());
				values.put("cwCode", entity.getCwCode());
				values.put("level", entity.getLevel());
				values.put("name", entity.getName());
				
				// These four values come from the stored row, not from entity. Reloading course
				// metadata from a fresh list therefore never resets local download progress,
				// download state, record time or play state.
				values.put("downloadProgress", courseNodeEntity.getDownloadProgress());
				values.put("downloadState", courseNodeEntity.getDownloadState());
				values.put("recordTime", courseNodeEntity.getRecordTime());
				values.put("playState", courseNodeEntity.getPlayState());

				// Every row matching the key is updated, so duplicate rows for one key would all
				// receive the same values.
				String whereClause = "user_id=? and cityId = ? and asId = ? and subjectId = ?  and nodeId = ?";
				String[] whereArgs = { user_id,cityId,asId,entity.getSubjectId(), entity.getNodeId() };
				db.update("course", values, whereClause, whereArgs);

			} else {

				// 插入
				ContentValues values = new ContentValues();
				// New node: every column, including the download and play fields, is taken from
				// the entity as given.
				values.put("user_id", user_id);
				values.put("cityId", cityId);
				values.put("asId", asId);
				values.put("subjectId", entity.getSubjectId());
				values.put("stageId", entity.getStageId());
				values.put("nodeId", entity.getNodeId());
				values.put("parentNodeId", entity.getParentNodeId());

				values.put("courseType", entity.getType());
				values.put("isNew", entity.getIsNew());
				values.put("level", entity.getLevel());
				values.put("isFree", entity.getIsFree());
				values.put("cwCode", entity.getCwCode());
				values.put("name", entity.getName());
				values.put("downloadProgress", entity.getDownloadProgress());
				values.put("downloadState", entity.getDownloadState());
				values.put("recordTime", entity.getRecordTime());
				values.put("playState", entity.getPlayState());

				// nullColumnHack can be null here because values always holds entries.
				db.insert("course", null, values);

			}

		}

	}

	public void insertList(String user_id,String cityId,String asId,List<CourseNodeEntity> entityList) {

		if (entityList != null) {
			
			// Each element runs its own exists-check and write, in list order. A later duplicate
			// key in the list therefore updates the row the earlier one inserted. A null list does
			// nothing, and null elements are skipped by insert.
			for (int i = 0; i < entityList.size(); i++) {
				insert(user_id, cityId, asId, entityList.get(i));
			}
			
		}

	}

	/**
	 * Writes only downloadProgress and downloadState. The parameters list subjectId before asId,
	 * but whereArgs reorders them to match the clause. Any caller must pass them in the parameter
	 * order.
	 */
	public void updateCourseDownloadState(String user_id,String cityId,String subjectId,String asId,String nodeId,String progress,String state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("downloadProgress", progress);
		values.put("downloadState", state);

		String whereClause = "user_id=? and cityId = ? and asId = ? and subjectId = ?  and nodeId = ?";
		String[] whereArgs = { user_id,cityId,asId, subjectId, nodeId };
		db.update("course", values, whereClause, whereArgs);
	}

	/**
	 * Loads one node by its five-column key and attaches its whole subtree through getChilds.
	 * Returns null when no row matches; if several rows match, only the first is used.
	 */
	public CourseNodeEntity query(String user_id,String cityId,String asId,String subjectId, String nodeId) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and nodeId = ?";

		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, nodeId });

		CourseNodeEntity entity = null;

		// moveToFirst returns false on an empty result, which leaves entity null.
		if (cursor.moveToFirst()) {
			String stageId = cursor.getString(cursor.getColumnIndex("stageId"));
			String parentNodeId = cursor.getString(cursor.getColumnIndex("parentNodeId"));
			String type = cursor.getString(cursor.getColumnIndex("courseType"));
			String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
			String isFree = cursor.getString(cursor.getColumnIndex("isFree"));
			int level = cursor.getInt(cursor.getColumnIndex("level"));
			String cwCode = cursor.getString(cursor.getColumnIndex("cwCode"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int downloadProgress = cursor.getInt(cursor.getColumnIndex("downloadProgress"));
			int downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
			int recordTime = cursor.getInt(cursor.getColumnIndex("recordTime"));
			int playState = cursor.getInt(cursor.getColumnIndex("playState"));

			entity = new CourseNodeEntity();

			// subjectId and nodeId come from the arguments, which equal the row's values because
			// the query filtered on them. No parent object is set for this root node; only nodes
			// built by getChilds get one.
			entity.setSubjectId(subjectId);
			entity.setStageId(stageId);
			entity.setNodeId(nodeId);
			entity.setType(type);
			entity.setIsNew(isNew);
			entity.setIsFree(isFree);
			entity.setCwCode(cwCode);
			entity.setName(name);
			entity.setLevel(level);
			entity.setDownloadProgress(downloadProgress);
			entity.setDownloadState(downloadState);
			entity.setParentNodeId(parentNodeId);
			entity.setRecordTime(recordTime);
			entity.setPlayState(playState);
			// Runs one query per descendant, so the cost grows with the size of the subtree.
			entity.setChildren(getChilds(user_id,cityId,asId,entity));

		}

		cursor.close();

		return entity;

	}
	
	// 将状态为3或6的课程改为状态4
	public void modDownloadState(String user_id){
		// Matches every course row of the user, across all cityId, asId, subject and stage values.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("downloadState", 4);
		
		String whereClause = "user_id=? and downloadState in(?,?)";
		String[] whereArgs = { user_id, String.valueOf(3),String.valueOf(6) };
		db.update("course", values, whereClause, whereArgs);
	}
	
	/**
	 * Builds a stage's download view: each level-1 node of the stage, with children from
	 * getDownloadingChilds. Level-1 nodes are returned whatever their state, so one with no
	 * downloading descendants still appears, with fewer or no children below its level-2 nodes.
	 */
	public List<CourseNodeEntity> getDowloadingList(String user_id,String cityId,String asId,String subjectId, String stageId) {

		List<CourseNodeEntity> courseList = new ArrayList<CourseNodeEntity>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// There is no order by clause, so SQLite's order of rows decides the list order.
		String sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ? and level = 1 ";

		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, stageId });

		while (cursor.moveToNext()) {

			String nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
			String parentNodeId = cursor.getString(cursor.getColumnIndex("parentNodeId"));
			String type = cursor.getString(cursor.getColumnIndex("courseType"));
			String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
			String isFree = cursor.getString(cursor.getColumnIndex("isFree"));
			int level = cursor.getInt(cursor.getColumnIndex("level"));
			String cwCode = cursor.getString(cursor.getColumnIndex("cwCode"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int downloadProgress = cursor.getInt(cursor.getColumnIndex("downloadProgress"));
			int downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
			int recordTime = cursor.getInt(cursor.getColumnIndex("recordTime"));
			int playState = cursor.getInt(cursor.getColumnIndex("playState"));

			CourseNodeEntity entity = new CourseNodeEntity();

			// subjectId and stageId are copied from the arguments, which match the row because the
			// query filtered on them.
			entity.setSubjectId(subjectId);
			entity.setStageId(stageId);
			entity.setNodeId(nodeId);
			entity.setType(type);
			entity.setIsNew(isNew);
			entity.setIsFree(isFree);
			entity.setCwCode(cwCode);
			entity.setName(name);
			entity.setLevel(level);
			entity.setDownloadProgress(downloadProgress);
			entity.setDownloadState(downloadState);
			entity.setParentNodeId(parentNodeId);
			entity.setRecordTime(recordTime);
			entity.setPlayState(playState);
			entity.setChildren(getDownloadingChilds(user_id,cityId,asId,entity));

			courseList.add(entity);
		}

		cursor.close();

		return courseList;
	}
	
	/**
	 * Returns the stored downloadState of the first row matching all six columns, or 0 when none
	 * matches. A missing node and a stored state of 0 therefore return the same value.
	 */
	public int getCourseDownloadState(String user_id,String cityId,String asId,String subjectId,String stageId,String nodeId){
		int downloadState=0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "select downloadState from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ? and nodeId = ? ";

		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, stageId,nodeId });

		// A match on the five-column key with a different stageId counts as no match here.
		if (cursor.moveToNext()) {
			downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
		}

		cursor.close();
		return downloadState;
	}
	
	/**
	 * Same tree as getDowloadingList, but the downloadState argument does two things. It filters
	 * the children of level-2 nodes, and it is written into every returned node in place of the
	 * stored state, which this walk never reads.
	 */
	public List<CourseNodeEntity> getDownloadedCourse(String user_id,String cityId,String asId,String subjectId, String stageId,int downloadState){
		List<CourseNodeEntity> courseList = new ArrayList<CourseNodeEntity>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ? and level = 1 ";

		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, stageId });

		while (cursor.moveToNext()) {

			String nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
			String parentNodeId = cursor.getString(cursor.getColumnIndex("parentNodeId"));
			String type = cursor.getString(cursor.getColumnIndex("courseType"));
			String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
			String isFree = cursor.getString(cursor.getColumnIndex("isFree"));
			int level = cursor.getInt(cursor.getColumnIndex("level"));
			String cwCode = cursor.getString(cursor.getColumnIndex("cwCode"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int downloadProgress = cursor.getInt(cursor.getColumnIndex("downloadProgress"));
			int recordTime = cursor.getInt(cursor.getColumnIndex("recordTime"));
			int playState = cursor.getInt(cursor.getColumnIndex("playState"));

			CourseNodeEntity entity = new CourseNodeEntity();

			entity.setSubjectId(subjectId);
			entity.setStageId(stageId);
			entity.setNodeId(nodeId);
			entity.setType(type);
			entity.setIsNew(isNew);
			entity.setIsFree(isFree);
			entity.setCwCode(cwCode);
			entity.setName(name);
			entity.setLevel(level);
			entity.setDownloadProgress(downloadProgress);
			// The argument, not the row, supplies the state. Calling with 4 gives every node in
			// the tree a state of 4, including level-1 nodes whose stored state differs.
			entity.setDownloadState(downloadState);
			entity.setParentNodeId(parentNodeId);
			entity.setRecordTime(recordTime);
			entity.setPlayState(playState);
			entity.setChildren(getDownloadedChilds(user_id,cityId,asId,entity,downloadState));

			courseList.add(entity);
		}

		cursor.close();

		return courseList;
	}
	
    //查询某个科目里指定下载状态的数量
	public int getSubjectCacheCount(String user_id,String cityId,String asId,String subjectId,String downloadState) {
		// count(*) with no group by yields exactly one row, so the result is 0 rather than a
		// missing row when nothing matches.
		int available = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "select count(*) from course where user_id = ? and cityId = ? and asId = ? and subjectId = ?  and downloadState = ? ";

		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, downloadState });

		if (cursor.moveToNext()) {
			available = cursor.getInt(0);
		}

		cursor.close();
		return available;
	}
    
	/**
	 * Writes only recordTime and playState and leaves the download columns untouched. A key that
	 * matches no row is a silent no-op.
	 */
	public void updateCoursePlayRecord(String user_id,String cityId,String asId,String subjectId,String nodeId,int recordTime,int playState){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("recordTime", recordTime);
		values.put("playState", playState);
		String whereClause = "user_id=? and cityId = ? and asId = ? and subjectId = ?  and nodeId = ?";
		String[] whereArgs = { user_id,cityId,asId,subjectId, nodeId };
		db.update("course", values, whereClause, whereArgs);
	}
	
	//查询某个阶段里指定下载状态的数量
	public int getStageCacheCount(String user_id,String cityId,String asId,String subjectId,String stageId,String downloadState) {
		// Same count as getSubjectCacheCount with stageId added to the filter. It counts nodes at
		// every level, not only leaves.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ? and downloadState = ? ";
		int count=0;
		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, stageId,downloadState });
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Counts the stage's rows in state 3, 4, 6 or 7, the same set that getDownloadingChilds keeps.
	 * Rows at every level count, so a parent in one of these states adds to the total alongside
	 * its children.
	 */
	public int getStageDownloadStateCount(String user_id,String cityId,String asId,String subjectId,String stageId){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ? and downloadState in('3','4','6','7')  ";
		int count=0;
		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, stageId });
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}

		cursor.close();
		return count;
	}
	
	/**
	 * Subject-wide form of getStageDownloadStateCount. It spans all stages of the subject.
	 */
	public int getSubjectDownloadStateCount(String user_id,String cityId,String asId,String subjectId){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from course where user_id = ? and cityId = ? and asId = ? and subjectId = ?  and downloadState in('3','4','6','7')  ";
		int count=0;
		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId });

		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}

		cursor.close();
		return count;
	}

	/**
	 * Removes the subject's nodes at every level in one statement, so no tree walk is needed.
	 */
	public void deleteBySubjectId(String user_id,String cityId,String asId,String subjectId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String whereClause = "user_id = ? and cityId = ? and asId = ? and subjectId = ?  ";
		String[] whereArgs = { user_id,cityId,asId, subjectId };
		db.delete("course", whereClause, whereArgs);
	}

	/**
	 * Removes every node of the stage across all levels in one statement.
	 */
	public void deleteByStageId(String user_id,String cityId,String asId,String subjectId, String stageId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String whereClause = "user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ? ";
		String[] whereArgs = { user_id,cityId,asId, subjectId, stageId };
		db.delete("course", whereClause, whereArgs);
	}

	/**
	 * Removes only the row that matches all six columns. Its children stay in the table, and their
	 * parentNodeId still names the removed node.
	 */
	public void deleteByNodeId(String user_id,String cityId,String asId,String subjectId,String stageId,String nodeId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String whereClause = " user_id = ? and cityId = ? and asId = ? and subjectId = ? and stageId = ? and nodeId = ? ";
		String[] whereArgs = { user_id,cityId,asId,subjectId,stageId,nodeId };
		db.delete("course", whereClause, whereArgs);
	}

	/**
	 * Recursively loads the children of parentNodeEntity, matched by subjectId and parentNodeId.
	 * When the parent is at level 2, only children in state 3, 4, 6 or 7 are kept; at every other
	 * level all children are kept.
	 */
	public List<CourseNodeEntity> getDownloadingChilds(String user_id,String cityId,String asId,CourseNodeEntity parentNodeEntity) {

		List<CourseNodeEntity> courseList = new ArrayList<CourseNodeEntity>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql;
		Cursor cursor;
		// Example: a level-1 node returns all of its level-2 children. Each of those returns only
		// the level-3 children in the listed states. Those children's own descendants are again
		// returned unfiltered, since their parent's level is 3.
		if (parentNodeEntity.getLevel() == 2) {
			sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and  parentNodeId = ? and downloadState in('3','4','6','7') ";
			cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, parentNodeEntity.getSubjectId(), parentNodeEntity.getNodeId() });
		} else {
			sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and  parentNodeId = ?";
			cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, parentNodeEntity.getSubjectId(), parentNodeEntity.getNodeId() });
		}

		while (cursor.moveToNext()) {

			// stageId is not in the where clause, so a child's stageId is read from its own row
			// and may differ from its parent's.
			String subjectId = cursor.getString(cursor.getColumnIndex("subjectId"));
			String stageId = cursor.getString(cursor.getColumnIndex("stageId"));
			String nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
			String type = cursor.getString(cursor.getColumnIndex("courseType"));
			String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
			String isFree = cursor.getString(cursor.getColumnIndex("isFree"));
			int level = cursor.getInt(cursor.getColumnIndex("level"));
			String cwCode = cursor.getString(cursor.getColumnIndex("cwCode"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int downloadProgress = cursor.getInt(cursor.getColumnIndex("downloadProgress"));
			int downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
			int recordTime = cursor.getInt(cursor.getColumnIndex("recordTime"));
			int playState = cursor.getInt(cursor.getColumnIndex("playState"));

			CourseNodeEntity entity = new CourseNodeEntity();

			entity.setSubjectId(subjectId);
			entity.setStageId(stageId);
			entity.setNodeId(nodeId);
			entity.setType(type);
			entity.setIsNew(isNew);
			entity.setIsFree(isFree);
			entity.setCwCode(cwCode);
			entity.setName(name);
			entity.setLevel(level);
			entity.setDownloadProgress(downloadProgress);
			entity.setDownloadState(downloadState);
			// parentNodeId is set from the parent object rather than read from the row. Both agree
			// because the query filtered on it.
			entity.setParentNodeId(parentNodeEntity.getNodeId());
			entity.setParent(parentNodeEntity);
			entity.setRecordTime(recordTime);
			entity.setPlayState(playState);
			// Recursion stops at nodes with no matching children. The stored parentNodeId links
			// must form no cycle, or this walk never ends.
			entity.setChildren(getDownloadingChilds(user_id,cityId,asId,entity));

			courseList.add(entity);
		}

		cursor.close();

		return courseList;

	}
	
	/**
	 * Same walk as getDownloadingChilds, but beneath a level-2 parent only children whose stored
	 * downloadState equals the argument are kept. Every returned node is given the argument as its
	 * state.
	 */
	public List<CourseNodeEntity> getDownloadedChilds(String user_id,String cityId,String asId,CourseNodeEntity parentNodeEntity,int downloadState) {

		List<CourseNodeEntity> courseList = new ArrayList<CourseNodeEntity>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql;
		Cursor cursor;
		if (parentNodeEntity.getLevel() == 2) {
			sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and  parentNodeId = ? and downloadState = ? ";
			// The int state is bound as text through String.valueOf, so 4 is passed as "4".
			cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, parentNodeEntity.getSubjectId(), parentNodeEntity.getNodeId(),String.valueOf(downloadState) });
		} else {
			sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and  parentNodeId = ?";
			cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, parentNodeEntity.getSubjectId(), parentNodeEntity.getNodeId() });
		}

		while (cursor.moveToNext()) {

			String subjectId = cursor.getString(cursor.getColumnIndex("subjectId"));
			String stageId = cursor.getString(cursor.getColumnIndex("stageId"));
			String nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
			String type = cursor.getString(cursor.getColumnIndex("courseType"));
			String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
			String isFree = cursor.getString(cursor.getColumnIndex("isFree"));
			int level = cursor.getInt(cursor.getColumnIndex("level"));
			String cwCode = cursor.getString(cursor.getColumnIndex("cwCode"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int downloadProgress = cursor.getInt(cursor.getColumnIndex("downloadProgress"));
			int recordTime = cursor.getInt(cursor.getColumnIndex("recordTime"));
			int playState = cursor.getInt(cursor.getColumnIndex("playState"));

			CourseNodeEntity entity = new CourseNodeEntity();

			entity.setSubjectId(subjectId);
			entity.setStageId(stageId);
			entity.setNodeId(nodeId);
			entity.setType(type);
			entity.setIsNew(isNew);
			entity.setIsFree(isFree);
			entity.setCwCode(cwCode);
			entity.setName(name);
			entity.setLevel(level);
			entity.setDownloadProgress(downloadProgress);
			// The stored downloadState column is not read in this method. Even unfiltered nodes
			// below other levels carry the argument.
			entity.setDownloadState(downloadState);
			entity.setParentNodeId(parentNodeEntity.getNodeId());
			entity.setParent(parentNodeEntity);
			entity.setRecordTime(recordTime);
			entity.setPlayState(playState);
			entity.setChildren(getDownloadedChilds(user_id,cityId,asId,entity,downloadState));

			courseList.add(entity);
		}
		cursor.close();
		return courseList;
	}
	
	/**
	 * Unfiltered recursive walk, used by query. It returns every descendant matched on subjectId
	 * and parentNodeId, each linked to its parent object and carrying its stored states.
	 */
	public List<CourseNodeEntity> getChilds(String user_id,String cityId,String asId,CourseNodeEntity parentNodeEntity) {

		List<CourseNodeEntity> courseList = new ArrayList<CourseNodeEntity>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Unlike the two download walks, there is no level check and no state filter, so the full
		// stored tree comes back.
		String sql = "select * from course where user_id = ? and cityId = ? and asId = ? and subjectId = ? and  parentNodeId = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, parentNodeEntity.getSubjectId(), parentNodeEntity.getNodeId() });

		while (cursor.moveToNext()) {

			String subjectId = cursor.getString(cursor.getColumnIndex("subjectId"));
			String stageId = cursor.getString(cursor.getColumnIndex("stageId"));
			String nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
			String type = cursor.getString(cursor.getColumnIndex("courseType"));
			String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
			String isFree = cursor.getString(cursor.getColumnIndex("isFree"));
			int level = cursor.getInt(cursor.getColumnIndex("level"));
			String cwCode = cursor.getString(cursor.getColumnIndex("cwCode"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int downloadProgress = cursor.getInt(cursor.getColumnIndex("downloadProgress"));
			int downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
			int recordTime = cursor.getInt(cursor.getColumnIndex("recordTime"));
			int playState = cursor.getInt(cursor.getColumnIndex("playState"));

			CourseNodeEntity entity = new CourseNodeEntity();

			entity.setSubjectId(subjectId);
			entity.setStageId(stageId);
			entity.setNodeId(nodeId);
			entity.setType(type);
			entity.setIsNew(isNew);
			entity.setIsFree(isFree);
			entity.setCwCode(cwCode);
			entity.setName(name);
			entity.setLevel(level);
			entity.setDownloadProgress(downloadProgress);
			entity.setDownloadState(downloadState);
			entity.setParentNodeId(parentNodeEntity.getNodeId());
			entity.setParent(parentNodeEntity);
			entity.setRecordTime(recordTime);
			entity.setPlayState(playState);
			entity.setChildren(getChilds(user_id,cityId,asId,entity));

			courseList.add(entity);
		}
		
		cursor.close();

		return courseList;
		
	}
	
	/**
	 * Clears every course row of one user_id, cityId and asId scope, whatever its subject, stage
	 * or state.
	 */
	public void delete(String user_id,String cityId,String asId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "delete from course where user_id = ? and cityId = ? and asId = ? ";
		db.execSQL(sql,new String[]{user_id,cityId,asId});
	}

	/**
	 * Returns true when at least one row matches the five-column key. insert uses this to choose
	 * between update and insert.
	 */
	public boolean isExist(String user_id,String cityId,String asId,String subjectId, String nodeId) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "select count(*) from course where user_id = ? and cityId = ? and asId = ? and subjectId = ?  and nodeId = ? ";

		Cursor cursor = db.rawQuery(sql, new String[] { user_id,cityId,asId, subjectId, nodeId });

		// count(*) returns one row, so a missing key yields 0 and falls through to false.
		if (cursor.moveToNext()) {
			int counts = cursor.getInt(0);
			if (counts > 0) {
				// The cursor is closed before the early return as well as on the false path below.
				cursor.close();
				return true;
			}
		}
		cursor.close();

		return false;

	}

}
