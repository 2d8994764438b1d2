package com.lanveren.tv.ui.login

/**
 * Starts demo mode through viewModel.demo(). It behaves the same as NarrowLoginDemoAction.
 */
class WideLoginDemoAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.demo()
    }
}
