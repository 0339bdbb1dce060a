/*
 * Searches the logged-in user's Weibo follow list for people who match the phone's contacts, saves
 * each match and sends it to the search screen. On start it registers a receiver for stop
 * commands, then a worker thread loads all contacts and asks for the first page of follows with
 * this service as the listener. Each answered page is paired against the contacts in
 * intelligentPairs. Through saveReleUser each new pair is stored as status, user and relation rows
 * and collected in linkManList. That list is broadcast, and the next page is requested until the
 * cursor comes back as 0 or a request fails. The search then broadcasts isEnd and stops itself.
 * The callbacks share cursor, userList, linkManList and relMap, and isRunning lets a stop command
 * end the paging early.
 */
package com.lanvania.contact.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.Utils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SearchService extends Service implements RequestListener {

    /**
     * Read once in onCreate and used for every page request; being static, it is shared by every
     * instance of the service.
     */
    private static Oauth2AccessToken accessToken;

    /**
     * The service itself serves as the context for the database, the network check and the contact
     * reads.
     */
    private Context context = this;
    private DataHelper dbHelper;
    private List<LinkMan> linkManList;
    private List<User> userList;
    private List<ContactsPerson> personList;
    /**
     * Keyed by Weibo user id; cleared in onComplete and reloaded from the database at the start of
     * each intelligentPairs call.
     */
    private Map<Long, String> relMap;

    /**
     * The logged-in user's uid; findWeiboFriends parses it with Long.parseLong, so it must hold a
     * number by the first request.
     */
    private String sinaUid = "";
    /**
     * Paging cursor for the follow list: 0 asks for the first page, and a next_cursor of 0 in a
     * response marks the last page.
     */
    private int cursor = 0;
    /**
     * Number of follows asked for in each page request.
     */
    private int sinaFriendCount = 50;
    private boolean trim_status = false;

    private CheckNetwork online = null;

    private int linkManNum, userNum;
    CommandReceiver cmdReceiver;

    @Override
    public void onCreate() {
        // Every list and helper is made here, before onStartCommand starts the worker that uses
        // them.
        cmdReceiver = new CommandReceiver();
        dbHelper = new DataHelper(context);
        online = new CheckNetwork(context);
        accessToken = AccessTokenKeeper.readAccessToken(context);
        sinaUid = SharedPreUtils.getUid(context);
        linkManList = new ArrayList<LinkMan>();
        userList = new ArrayList<User>();
        personList = new ArrayList<ContactsPerson>();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver listens for the service's own action, and a cmd extra of 0 stops the search
        // (see CommandReceiver).
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanvania.contact.service.SearchService");
        registerReceiver(cmdReceiver, filter);
        doJob();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Contacts are loaded on the worker thread before the first page is requested, so every page
     * is paired against the full contact list; later pages are requested from onComplete.
     */
    public void doJob() {
        new Thread(new Runnable() {
            public void run() {
                personList.addAll(ContactsPersonUtils.getAllContactsInfo(
                        context, ""));
                findWeiboFriends();
            }
        }).start();
    }

    /**
     * Requests the page at the current cursor with this service as listener, so the answer arrives
     * in onComplete, onIOException or onError.
     */
    private void findWeiboFriends() {
        FriendshipsAPI friendsAPI = new FriendshipsAPI(accessToken);
        if (online.online()) {
            friendsAPI.friends(Long.parseLong(sinaUid), sinaFriendCount,
                    cursor, trim_status, this);
        } else {
            // Without a network the search ends as a failed request does.
            onError(null);
        }
    }

    @Override
    public void onComplete(String response) {
        // A stopped search takes no more pages, and its closed database is not used.
        if (!isRunning) {
            return;
        }
        try {
            // The page's users are gathered in userList, which is emptied after pairing, so each
            // page is matched on its own.
            Users users = JsonTools.fromJson(response, Users.class);
            if (users != null) {
                userList.addAll(users.getUsers());
            }
            this.cursor = users.getNext_cursor();
            if (relMap != null) {
                relMap.clear();
            }
            // A new list before pairing, so the broadcast carries only pairs made from this page and
            // a page already sent is not emptied before it is received.
            if (!linkManList.isEmpty()) {
                linkManList = new ArrayList<LinkMan>();
            }
            // intelligentPairs fills linkManList through saveReleUser.
            this.intelligentPairs();
            if (!userList.isEmpty()) {
                userList.clear();
            }
            Intent intent = new Intent();
            intent.setAction("com.lanvania.contact.view.SearchFriendsActivity");
            // The cast holds because linkManList is always made as an ArrayList.
            intent.putParcelableArrayListExtra("searchData",
                    (ArrayList<LinkMan>) linkManList);
            sendBroadcast(intent);

            // Every page, the last one too, is paired and broadcast before the next is asked for.
            if (cursor != 0) {
                findWeiboFriends();
            } else {
                intent = new Intent();
                intent.setAction("com.lanvania.contact.view.SearchFriendsActivity");
                intent.putExtra("isEnd", true);
                sendBroadcast(intent);

                // stopSelf leads to onDestroy, which closes the database and unregisters the
                // receiver.
                this.stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while parsing, pairing or broadcasting ends the search through
            // onError.
            onError(null);
        }
    }

    @Override
    public void onIOException(IOException e) {
        // A network failure ends the search the same way an API error does.
        onError(null);
    }

    // A failed or unreadable page ends the search as the last page does.
    @Override
    public void onError(WeiboException e) {
        sendBroadcast(new Intent("com.lanvania.contact.view.SearchFriendsActivity").putExtra("isEnd", true));
        this.stopSelf();
    }

    // Match types: 3 full remark, 4 full screen name, 5 partial remark, 6 partial screen name
    private void intelligentPairs() {
        // A user is tried against a contact unless relMap already links that user's id to this
        // contact's id. Names under two characters on either side are skipped, and the first rule
        // that matches wins. For example, take contact Li Lei, a user with an empty remark and
        // screen name Li Lei_88. Rules 3 and 4 fail, rule 5 is skipped because the remark is
        // empty, and type 6 is saved because the screen name contains the contact name.
        relMap = dbHelper.getRelMap("");
        for (ContactsPerson contact : personList) {
            String contactName = contact.getName();
            if (contactName != null && contactName.length() >= 2) {
                for (User user : userList) {
                    if (relMap.get(user.getId()) == null
                            || (!relMap.get(user.getId()).equals(
                                    contact.getId()))) {
                        String userName = user.getScreen_name();
                        if (userName != null && userName.length() >= 2) {
                            String userRemark = user.getRemark();
                            if (contactName.equals(userRemark)) {
                                saveReleUser(contact, user, 3);
                            } else {
                                if (contactName.equals(userName)) {
                                    saveReleUser(contact, user, 4);
                                } else {
                                    // An empty remark is excluded first, because indexOf of an
                                    // empty string returns 0 and would match every name.
                                    if (!userRemark.equals("")
                                            && (contactName.indexOf(userRemark) != -1 || userRemark
                                                    .indexOf(contactName) != -1)) {
                                        saveReleUser(contact, user, 5);
                                    } else {
                                        if (!userName.equals("")
                                                && (contactName
                                                        .indexOf(userName) != -1 || userName
                                                        .indexOf(contactName) != -1)) {
                                            saveReleUser(contact, user, 6);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Saves a pair only when neither the Weibo user id nor the contact id has a relation in the
     * database yet. The status is stored first because its id becomes the user's sid. A user
     * without a status, or any save that returns -1, stops the chain, and only a pair whose
     * relation row was saved reaches linkManList.
     */
    public void saveReleUser(ContactsPerson contact, User user, int matchCondition) {
        if (dbHelper.isHaveWeiboRelation(String.valueOf(user.getId())) != true
                && dbHelper.isHaveContactRelation("", contact.getId()) != true) {
            Status status = null;
            if (user != null && user.getStatus() != null) {
                status = user.getStatus();
            }
            long statuResult = -1;
            if (status != null) {
                statuResult = dbHelper.saveWeiboStatus(status);
            }
            if (statuResult != -1) {
                String fileName = Utils.urlToFileName(user
                        .getAvatar_large());
                // The avatar path is built from the file name of the large avatar URL, under the
                // Weibo picture directory.
                user.setUser_img_path(Setting.SDPATH
                        + Setting.WEIBO_PICTURE_DIR_PATH + fileName + ".jpg");
                user.setSid(status.getId());
                if (dbHelper.saveWeiboUser(user) != -1) {
                    Date now = new Date();
                    // matchCondition, the type 3 to 6 chosen in intelligentPairs, is stored as the
                    // relation's last argument.
                    Relation relation = new Relation(contact.getId(),
                            contact.getName(), contact.getPhone(),
                            contact.getSort_key(), user.getId(), 1, now, now,
                            now, 0, 0, 0, 1, matchCondition);
                    if (dbHelper.saveRelation(relation) != -1) {
                        linkManList.add(new LinkMan(user, status, relation));
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs after stopSelf, whether from the last page, an error or a stop command.
        dbHelper.Close();
        unregisterReceiver(cmdReceiver);
        super.onDestroy();
    }

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only cmd 0 acts; a missing extra reads as -1 and is ignored. Clearing isRunning
            // makes any page still in flight return at once in onComplete.
            int cmd = intent.getIntExtra("cmd", -1);
            if (cmd == 0) {
                isRunning = false;
                SearchService.this.stopSelf();
            }
        }
    }

    /**
     * Starts true, and only CommandReceiver clears it; onComplete checks it before touching the
     * lists or the database.
     */
    boolean isRunning = true;

}
