/*
 * Runs one course download-state update for the logged-in user on a background thread once start()
 * is called. The user is read when the task is built, and if no user is logged in, run does
 * nothing.
 */
package com.ixleria.gaokao.center.task;

import android.content.Context;

import com.ixleria.gaokao.databases.CourseHelper;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.user.entity.UserEntity;

public class ModCourseStateAsyncTask extends Thread {

    private Context context;
    private UserEntity userEntity;


    public ModCourseStateAsyncTask(Context context) {
        this.context = context;
        userEntity = UserHelper.getInstance(context).getLoginedUser();
    }

    @Override
    public void run() {
        super.run();
        if (userEntity != null) {
            CourseHelper.getInstance(context).modDownloadState(userEntity.getUser_id());
        }
    }
}
