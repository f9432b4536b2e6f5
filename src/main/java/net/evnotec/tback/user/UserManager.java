/*
 * Keeps one user record in a static field and saves it to a file in the app's private files
 * directory, with phone, password, QQ and nickname encrypted on disk. init must run once before
 * any save or read, because it builds the file handle and loads the stored record; later calls to
 * init do nothing. Writes pass through encryptUser and then Java serialization, and reads reverse
 * this through decryptUser. The file's modification time acts as a 15-day expiry clock, and both
 * saveUser and touch reset it. The static accessors read the shared record and treat a null record
 * as logged out with user id 0.
 */
package net.evnotec.tback.user;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.evnotec.http.security.SecurityUtils;
import net.evnotec.tback.user.bean.UserInfo;

public class UserManager {

    private static final String fileName = "EvnotecTalkBack.user";
    /**
     * Equals 1,296,000,000 ms, and isExpired compares the file's age against it.
     */
    private static final long expireMillis = 1000L * 60 * 60 * 24 * 15;// 15天
    private Context context;
    /**
     * Static, so the instance methods and the static accessors share it. It can be null, for
     * example after decryption of the stored record fails.
     */
    private static UserInfo currentUser;
    private static UserManager instance;
    private boolean initialized;
    private File userFile;

    private UserManager() {
    }

    public void init(Context context) {
        if (!initialized) {
            this.context = context;
            userFile = new File(this.context.getFilesDir(), fileName);
            // loadUser reads userFile, so userFile must be assigned before this call.
            loadUser();
            initialized = true;
        }
    }

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }

        return instance;
    }

    private void loadUser() {
        try {
            // readUser returns an empty UserInfo when no file exists and null when decryption
            // fails, so currentUser can be null after this line.
            currentUser = readUser(userFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure, such as a corrupt or incompatible serialized file, deletes the
            // file and falls back to a logged-out user.
            if (userFile != null && userFile.exists()) {
                userFile.delete();
            }
            currentUser = new UserInfo();
            currentUser.setLogin(false);
        }
    }

    public boolean isExpired() {
        // A file not yet set counts as expired. A missing file reports lastModified 0, so its age
        // exceeds the limit. Example: a file modified 16 days ago has an age of 1,382,400,000 ms,
        // which is more than 1,296,000,000, so it is expired.
        return (userFile == null) || (System.currentTimeMillis() - userFile.lastModified()) > expireMillis;
    }

    public void touch() {
        if (userFile != null) {
            // Moves only the timestamp, which restarts the 15-day window without rewriting the
            // record.
            userFile.setLastModified(System.currentTimeMillis());
        }
    }

    public synchronized void updateUser(UserInfo user) {
        // user must be non-null. When equals reports a match, nothing is written. Otherwise the
        // fields are copied into the existing object, so a reference that getUserInfo returned
        // earlier sees the new values, and then the file is rewritten.
        if (!user.equals(currentUser)) {
            if (currentUser == null) {
                currentUser = new UserInfo();
            }

            currentUser.setUserId(user.getUserId());
            currentUser.setEnimei(user.getEnimei());
            currentUser.setNickName(user.getNickName());
            currentUser.setEnpassword(user.getEnpassword());
            currentUser.setModel(user.getModel());
            currentUser.setPhone(user.getPhone());
            currentUser.setQq(user.getQq());
            currentUser.setEndTime(user.getEndTime());
            currentUser.setBingCount(user.getBingCount());
            currentUser.setVip(user.isVip());
            currentUser.setLogin(user.isLogin());
            currentUser.setAccountBalance(user.getAccountBalance());
            saveUser();
        }
    }

    public static void setLogin(boolean isLogin) {
        if (currentUser == null) {
            currentUser = new UserInfo();
        }
        // Changes only memory, and the file keeps the old state until saveUser runs.
        currentUser.setLogin(isLogin);
    }

    public static void setVip(boolean isVip) {
        if (currentUser == null) {
            currentUser = new UserInfo();
        }
        currentUser.setVip(isVip);

    }

    public static UserInfo getUserInfo() {
        return currentUser;
    }

    /** Whether the cached user holds the account's data from the server (its user id). */
    public boolean hasUserInfo() {
        return currentUser != null && currentUser.getUserId() != 0;
    }

    public void saveUser() {
        try {
            // IOExceptions are printed and swallowed, so callers get no failure signal.
            writeUser(userFile, currentUser);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getUserId() {
        return currentUser == null ? 0 : currentUser.getUserId();
    }

    public static boolean isLogin() {
        return currentUser == null ? false : currentUser.isLogin();
    }

    public static boolean isVip() {
        // The VIP flag counts only while the user is logged in.
        return currentUser != null && currentUser.isLogin() && currentUser.isVip();
    }

    private void writeUser(File file, UserInfo user) throws IOException {
        ObjectOutputStream out = null;
        UserInfo encryptUser = encryptUser(user);
        // Throwing before the FileOutputStream is opened leaves the previous file contents
        // untouched when encryption fails.
        if (encryptUser == null) {
            throw new IOException("encrypt failed");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(encryptUser);
        } finally {
            if (out != null) {
                out.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Returns a copy with phone, password, QQ and nickname encrypted, or null on failure.
     */
    public UserInfo encryptUser(UserInfo userInfo) {
        // Values are read from userInfo, and the encrypted results are set on the object that
        // copy() returns.
        UserInfo encryptUser = userInfo.copy();
        try {
            encryptUser.setPhone(SecurityUtils.encrypt(userInfo.getPhone(), "YOUR_ENCRYPTION_KEY"));
            encryptUser.setEnpassword(SecurityUtils.encrypt(userInfo.getEnpassword(), "YOUR_ENCRYPTION_KEY"));
            encryptUser.setQq(SecurityUtils.encrypt(userInfo.getQq(), "YOUR_ENCRYPTION_KEY"));
            encryptUser.setNickName(SecurityUtils.encrypt(userInfo.getNickName(), "YOUR_ENCRYPTION_KEY"));
        } catch (Exception e) {
            e.printStackTrace();
            encryptUser = null;
        }
        return encryptUser;
    }

    public UserInfo decryptUser(UserInfo userInfo) {
        // A null input gives null, and any decryption error also gives null rather than a partly
        // decrypted copy.
        UserInfo decryptUser = null;
        if (userInfo != null) {
            decryptUser = userInfo.copy();
            try {
                decryptUser.setPhone(SecurityUtils.decrypt(userInfo.getPhone(), "YOUR_ENCRYPTION_KEY"));
                decryptUser.setEnpassword(SecurityUtils.decrypt(userInfo.getEnpassword(), "YOUR_ENCRYPTION_KEY"));
                decryptUser.setQq(SecurityUtils.decrypt(userInfo.getQq(), "YOUR_ENCRYPTION_KEY"));
                decryptUser.setNickName(SecurityUtils.decrypt(userInfo.getNickName(), "YOUR_ENCRYPTION_KEY"));
            } catch (Exception e) {
                e.printStackTrace();
                decryptUser = null;
            }
        }

        return decryptUser;
    }

    private UserInfo readUser(File file) throws IOException, ClassNotFoundException {
        UserInfo result;
        if (!file.exists()) {
            // When no file is stored yet, the result is a fresh default UserInfo rather than an
            // error.
            result = new UserInfo();
        } else {
            FileInputStream fis = null;
            ObjectInputStream in = null;
            try {
                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis);
                result = (UserInfo) in.readObject();
                result = decryptUser(result);
            } finally {
                if (fis != null) {
                    fis.close();
                }

                if (in != null) {
                    in.close();
                }
            }
        }

        return result;
    }
}
