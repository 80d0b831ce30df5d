/*
 * Shows the account tab in one of three states, chosen from the store on each recomposition: a
 * pending session check with a retry button, a sign-in form, or the signed-in email with a
 * sign-out button. The buttons call AppStore, which updates user and authChecked, and reading
 * those values drives the next recomposition.
 */
package me.zendevex.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun AccountScreen(store: AppStore) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Read once into a local so the last branch can use it as non-null.
        val user = store.user
        // Checked before user, so the form stays hidden until the session check finishes.
        if (!store.authChecked) {
            Text("正在检查登录状态…")
            Button(store::retrySession) { Text("重试") }
        } else if (user == null) {
            // Remembered inside this branch only. Signing in removes the branch and drops the
            // typed values, so the form is empty after a later sign-out.
            var email by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            OutlinedTextField(email, { email = it }, label = { Text("邮箱") })
            OutlinedTextField(password, { password = it }, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The third argument picks the call: false signs in, true registers with the same
                // fields.
                Button({ store.login(email, password, false) }) { Text("登录") }
                OutlinedButton({ store.login(email, password, true) }) { Text("注册") }
            }
        } else {
            Text(user.email)
            Button({ store.logout() }) { Text("退出登录") }
        }
    }
}
