/*
 * Shows one media item from the map. afterCreate reads the MediaEntity from the intent, puts it in
 * a one-row list and starts in either the search view (the target picture) or the media view, as
 * isSearchFirst decides; MediaDetectEasyActivity overrides that to start in the media view.
 * loadPictures fetches the picture paths in the background and fills both the picture strip and
 * the target image. The found button switches to the media view. Like and chat both send the
 * logged-in user's guid with the owner's account, so mMedia must be set in afterCreate before any
 * click or load.
 */
package com.talnoto.laibao.ui.Camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Chat.ChatFromMediaActivity;
import com.talnoto.laibao.ui.adapter.GetMediaAdapter;
import com.talnoto.laibao.util.Display;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Another user's media found on the map (status 1): first the owner's scene photo, the first
 * picture the server lists for the media, to look for; "找到了" then shows the media, its pictures,
 * and lets the user favourite its owner or chat with the owner about it.
 */
public class MediaDetectActivity extends ToolbarActivity implements View.OnClickListener {
    private static final String TAG = "MediaDetectActivity";
    /**
     * Set once in afterCreate from the "const.extra.data" extra. The title, the list, the picture
     * request, like and chat all read it, so the activity cannot start without that extra.
     */
    private MediaEntity mMedia;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout body = findViewById(R.id.fragment_container);
        // The layout is inflated without a parent, so the MATCH_PARENT params given here decide
        // how it fills the toolbar activity's container.
        body.addView(View.inflate(this, R.layout.activity_media_detect, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        mMedia = getIntent().getParcelableExtra("const.extra.data");
        setTitle(mMedia.getSname());
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets a one-element list, so the recycler shows only this media.
        recyclerView.setAdapter(new GetMediaAdapter(this, Collections.singletonList(mMedia)));
        findViewById(R.id.found).setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);
        findViewById(R.id.chat).setOnClickListener(this);
        // The argument is inverted: with isSearchFirst true, showMedia(false) shows the target
        // group and hides the media group. The easy subclass returns false, so the media shows at
        // once.
        showMedia(!isSearchFirst());
        // Runs after the visibility is chosen. The answer fills images in both groups, visible or
        // not, so switching later needs no new request.
        loadPictures();
    }

    /**
     * Whether the scene photo has to be found before the media shows.
     */
    protected boolean isSearchFirst() {
        return true;
    }

    private void showMedia(boolean show) {
        // The two groups are exclusive: exactly one is VISIBLE and the other is GONE.
        findViewById(R.id.group_target).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.group_media).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The server lists the media's pictures as paths under the file URL, the scene photo first.
     */
    private void loadPictures() {
        // The guid is turned into a string by concatenation. The subscription goes to
        // addDisposable with the activity's others.
        addDisposable(ServiceBuilder.getFileService().fetch3DList(mMedia.getGuid() + "")
                .compose(RxUtil.<EntityT<List<String>>>ioToMain())
                .subscribe(new Consumer<EntityT<List<String>>>() {
                    @Override
                    public void accept(EntityT<List<String>> value) throws Exception {
                        // A non-200 code or a null list leaves the strip and the target image
                        // empty; the user sees no message.
                        if (value.getCode() != 200 || value.getContent() == null) return;
                        LinearLayout pics = findViewById(R.id.pics);
                        for (String path : value.getContent()) {
                            ImageView img = new ImageView(MediaDetectActivity.this);
                            // Each path gets a new 120 dp wide view as tall as the strip, added in
                            // the server's order. For example, at density 2 each view is 240 px
                            // wide.
                            pics.addView(img, new LinearLayout.LayoutParams(Display.dpTopx(120), ViewGroup.LayoutParams.MATCH_PARENT));
                            Glide.with(MediaDetectActivity.this).load(ServiceBuilder.fileUrl() + path).into(img);
                        }
                        // Guards get(0) against an empty list. The first path appears twice: in
                        // the strip and as the target picture to search for.
                        if (!value.getContent().isEmpty()) {
                            Glide.with(MediaDetectActivity.this).load(ServiceBuilder.fileUrl() + value.getContent().get(0))
                                    .into((ImageView) findViewById(R.id.img_target));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Network and parse failures are only logged.
                        Log.e(TAG, "loadPictures: ", e);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.found:
                // Only swaps the visible group; no request is sent and nothing is recorded.
                showMedia(true);
                break;
            case R.id.like:
                like();
                break;
            case R.id.chat:
                chat();
                break;
        }
    }

    /**
     * Favourites the owner: a "user/friend" relation from the user (iGuid) to the owner (oGuid).
     */
    private void like() {
        Map<String, Object> args = new HashMap<>();
        // The same relation name LoginActivity uses to load the favourite lists.
        args.put("sname", "user/friend");
        args.put("iGuid", UserManager.getInstance().getLoginEntity().getGuid());
        args.put("oGuid", mMedia.getAccountID());
        ServiceBuilder.getService().tryConnect(args)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        // When shouldLoginAgain reports true, no toast is shown.
                        if (shouldLoginAgain(value)) return;
                        // Success means the answer is a positive integer without a leading zero.
                        // For example, "57" shows the saved toast, while "0", "-1" or any text
                        // shows the failure toast.
                        Toast.makeText(MediaDetectActivity.this, value.matches("[1-9]\\d*") ? "已收藏" : "收藏失败",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        // A network error shows the same failure toast as a rejected answer.
                        Toast.makeText(MediaDetectActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The user talks as iGuid to the owner as oGuid, about this media; the title is its name.
     */
    private void chat() {
        // The Friend describes the conversation, not a stored relation: iGuid is the user, oGuid
        // the owner, and the nickname (the chat title) is the media name.
        Friend owner = new Friend();
        owner.setIGuid(UserManager.getInstance().getLoginEntity().getGuid());
        owner.setOGuid(mMedia.getAccountID());
        owner.setNickname(mMedia.getSname());
        Intent i = new Intent(this, ChatFromMediaActivity.class);
        i.putExtra("const.extra.data", owner);
        // The media guid goes with the chat as an int extra, next to the Friend.
        i.putExtra("const.extra.int", mMedia.getGuid());
        i.putExtra("const.extra.bool", false);
        startActivity(i);
    }
}
