/*
 * Zero-argument callback that asks the view model for a fresh code.
 */
package com.lanveren.tv.ui.login

class LoginNewCodeAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() =
        viewModel.newCode()
}
