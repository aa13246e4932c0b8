/*
 * Declares empty presenter and view interfaces for the user screen, built on the base contracts.
 */
package com.talnoto.laibao.ui.user;

import com.talnoto.laibao.base.BasePresenter;
import com.talnoto.laibao.base.BaseView;

public class UserContract {

    interface Presenter extends BasePresenter {

    }

    interface View extends BaseView<Presenter> {

    }
}
