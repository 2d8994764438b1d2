package com.lanveren.tv.ui.login

/**
 * Starts demo mode through viewModel.demo(). It behaves the same as WideLoginDemoAction.
 */
class NarrowLoginDemoAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.demo()
    }
}
