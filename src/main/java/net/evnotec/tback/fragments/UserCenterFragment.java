/*
 * Shows the user center as two panels stacked in one FrameLayout, a logged-out panel and a
 * logged-in panel, and picks which one is visible from UserManager's login state each time the
 * fragment resumes. onCreate stores the host activity and the UserManager instance, and both
 * onCreateView and the click handlers use them. initViews routes clicks from both panels to
 * onClick, which maps each view id either to an activity to start or to the logout dialog.
 * Confirming that dialog clears the login state, saves the user and switches the panels itself.
 */
package net.evnotec.tback.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.tback.R;

import net.evnotec.authentication.AuthManager;
import net.evnotec.tback.activity.UserSystem.LoginActivity;
import net.evnotec.tback.activity.UserSystem.ModifyBindInfoActivity;
import net.evnotec.tback.activity.UserSystem.UserOperationActivity;
import net.evnotec.tback.activity.UserSystem.WalletActivity;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.view.DisplayTextView;

public class UserCenterFragment extends Fragment implements View.OnClickListener{
    private Context context;
    private UserManager userManager;
    /**
     * Both panels fill the same FrameLayout; exactly one of them is VISIBLE at a time, set in
     * onResume or after a confirmed logout.
     */
    private View loggedOutView;
    private View loggedInView;
    private DisplayTextView qqText;
    private DisplayTextView nickNameText;
    private DisplayTextView phoneText;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the context stored in onCreate, which the fragment lifecycle runs before
        // onCreateView; the two layouts are inflated without a parent and then added, the
        // logged-in one last so it draws on top.
        FrameLayout root = new FrameLayout(context);
        loggedOutView = inflater.inflate(R.layout.b_, null);
        loggedInView = inflater.inflate(R.layout.ao, null);
        root.addView(loggedOutView);
        root.addView(loggedInView);
        // Must follow both inflations, because it looks up ids inside each panel and keeps the
        // three text views in fields.
        initViews();
        return root;
    }

    private void initViews() {
        loggedOutView.findViewById(R.id.hl).setOnClickListener(this);
        loggedInView.findViewById(R.id.fg).setOnClickListener(this);
        loggedInView.findViewById(R.id.fc).setOnClickListener(this);
        // These fields are only assigned here, so refreshUserInfo and onResume rely on
        // onCreateView having run first.
        qqText = loggedInView.findViewById(R.id.fe);
        nickNameText = loggedInView.findViewById(R.id.fd);
        phoneText = loggedInView.findViewById(R.id.ff);
        qqText.setOnClickListener(this);
        nickNameText.setOnClickListener(this);
        phoneText.setOnClickListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        userManager = UserManager.getInstance();
    }

    /**
     * A null qq or nickname is shown as an empty string; the phone value goes to
     * StringUtil.maskPhone as it is. When no user info is stored, the text views keep whatever
     * they showed before.
     */
    private void refreshUserInfo() {
        UserInfo userInfo = UserManager.getUserInfo();
        if (userInfo != null) {
            qqText.setUserInfo(userInfo.getQq() == null ? "" : userInfo.getQq());
            nickNameText.setUserInfo(userInfo.getNickName() == null ? "" : userInfo.getNickName());
            phoneText.setUserInfo(StringUtil.maskPhone(userInfo.getPhone()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so coming back from LoginActivity or one of the editing
        // activities re-reads the user info and shows the right panel.
        if (UserManager.isLogin()) {
            refreshUserInfo();
            loggedOutView.setVisibility(View.INVISIBLE);
            loggedInView.setVisibility(View.VISIBLE);
        } else {
            loggedOutView.setVisibility(View.VISIBLE);
            loggedInView.setVisibility(View.INVISIBLE);
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the dialog closes only through a button; the negative button has no
        // listener and only dismisses it.
        builder.setCancelable(false);
        builder.setTitle(R.string.wo);
        builder.setMessage(R.string.aay);
        builder.setNegativeButton(R.string.vo, null);
        builder.setPositiveButton(R.string.a1s, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user info is taken before the login flag is cleared, then handed to
                // updateUser and written with saveUser after the authorization is cleared.
                UserInfo loginOutUserInfo = UserManager.getUserInfo();
                UserManager.setLogin(false);
                AuthManager.getInstance(context).clearAuthorization();
                userManager.updateUser(loginOutUserInfo);
                userManager.saveUser();
                // Closing a dialog does not resume the fragment again, so the panels are switched
                // here rather than left to onResume.
                loggedOutView.setVisibility(View.VISIBLE);
                loggedInView.setVisibility(View.INVISIBLE);
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Stays null for the logout id and for any id not listed, so the check at the end starts
        // nothing in those cases.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.hl:
                intent = new Intent(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case R.id.fg:
                showLogoutDialog();
                break;
            case R.id.fe:
                intent = new Intent();
                intent.setClass(context, UserOperationActivity.class);
                // Both UserOperationActivity entries differ only in the operation_type extra: TYPE_QQ
                // here, TYPE_NICK_NAME for the nickname view.
                intent.putExtra("operation_type", UserOperationActivity.TYPE_QQ);
                break;
            case R.id.fc:
                intent = new Intent();
                intent.setClass(context, WalletActivity.class);
                break;
            case R.id.fd:
                intent = new Intent();
                intent.setClass(context, UserOperationActivity.class);
                intent.putExtra("operation_type", UserOperationActivity.TYPE_NICK_NAME);
                break;
            case R.id.ff:
                intent = new Intent();
                intent.setClass(context, ModifyBindInfoActivity.class);
                intent.putExtra("is_info_imei", false);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
