package com.talnoto.laibao.ui.Camera;

/**
 * A media of status 2 (a friend scene) has no scene photo to look for: the media shows at once.
 */
public class MediaDetectEasyActivity extends MediaDetectActivity {

    @Override
    protected boolean isSearchFirst() {
        return false;
    }
}
