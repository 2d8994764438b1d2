/*
 * Two-string callback that passes login and password straight to the view model's password login.
 */
package com.lanveren.tv.ui.login

class LoginPasswordAction(private val viewModel: LoginViewModel) : (String, String) -> Unit {
    override fun invoke(login: String, password: String) =
        viewModel.loginPassword(login, password)
}
