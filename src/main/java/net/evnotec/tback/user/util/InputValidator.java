/*
 * Checks phone and password input from forms and shows a short toast naming the first rule that
 * fails.
 */
package net.evnotec.tback.user.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import net.evnotec.tback.user.UserResources;

public class InputValidator {

    private Context context;

    public InputValidator(Context context) {
        this.context = context;
    }

    /**
     * Here true means the number is usable, the opposite of the password methods.
     */
    public boolean validatePhoneNumber(String input) {
        if (TextUtils.isEmpty(input)) {
            showToast(UserResources.Strings.empty_phone_number);
            return false;
        } else if (!StringUtil.isMobileNumber(input)) {
            showToast(UserResources.Strings.error_phone_number);
            return false;
        }
        return true;
    }

    /**
     * Returns true when either the password breaks a rule or the repeat differs. The password
     * rules are checked first, so only one toast appears.
     */
    public boolean validatePasswordMatch(String psd, String repeatPsd) {
        if (validatePassword(psd)) {
            return true;
        }

        // 两次输入的密码不一致
        if (!psd.equals(repeatPsd)) {
            showToast(UserResources.Strings.different_psd);
            return true;
        }
        return false;
    }

    /**
     * 密码安全要求：长度为六到十六个字符，不能包含空格，不能只由数字或只由字母组成
     *
     * @param psd 密码
     * @return true表示不符合安全要求
     */
    public boolean validatePassword(String psd) {
        //密码不能为空
        if (TextUtils.isEmpty(psd)) {
            showToast(UserResources.Strings.empty_psd);
            return true;
        }

        //密码中不能出现空格
        if (psd.contains(" ")) {
            showToast(UserResources.Strings.psd_contain_space);
            return true;
        }

        //密码不能只由数字或只由字母组成
        if (psd.matches("[0-9]+|[a-zA-Z]+")) {
            // String.matches needs the whole string to match, so "abcdef" fails here while "abc12"
            // passes and then fails the length check.
            showToast(UserResources.Strings.psd_simple);
            return true;
        }
        //密码长度最小为6
        int length = psd.length();
        // Checks run in a fixed order and stop at the first failure, so a short all-digit password
        // gets the psd_simple toast, not the length one.
        if (length < 6) {
            showToast(UserResources.Strings.psd_length_less_six);
            return true;
        }
        //密码长度最大为16
        if (length > 16) {
            showToast(UserResources.Strings.psd_length_over_twnty);
            return true;
        }
        return false;
    }

    private void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
