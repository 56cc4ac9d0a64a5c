/*
 * Runs the player's main screen behind two gates. On Android 6 and later onCreate first requires
 * read access to external storage, then at least one root folder; if either is missing it shows a
 * request or fragment and returns early. Only when both pass does it build the pager and drawer
 * and set contentReady, which shouldBindService hands to the superclass. buildMenuItems fills the
 * drawer, and its optional entries launch companion apps. The playlist saver replies through
 * onActivityResult, which stores any new root and broadcasts a file list change. Permission
 * results and a failed license check restart the activity.
 */
package callenia.music;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import callenia.core.BackHandler;
import callenia.core.StringUtils;

/**
 * The main UI of the music player.
 */

public class Main extends MediaActivity implements ServiceConnection {

    /**
     * adapter, pager and drawerMenu stay null when onCreate returned at a gate, and the methods
     * that use them check for that.
     */
    private MainPagerAdapter adapter;
    private ViewPager pager;
    private DrawerController drawerMenu;
    /**
     * Set only once the main layout is built; read by shouldBindService.
     */
    private boolean contentReady = false;

    private void showFeedbackDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.menu_feedback)
                .setMessage(R.string.feedback_tip)
                .setPositiveButton(R.string.feedback_write, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        // Collects the version, any selected skin, the Android release, SDK level
                        // and build, the language and the device into the mail body; the skin part
                        // is left out when no skin is set.
                        final String tail = "Version: 1.2.6.1 (49)" +
                                (StringUtils.isEmpty(skinStore.getSkinName()) ? "" : ", " + skinStore.getSkinName()) + "\nAndroid: " +
                                Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ", build " + Build.DISPLAY + "), " +
                                Locale.getDefault().getLanguage() + "\nDevice: " + Build.MANUFACTURER + " (" + Build.MODEL + ")\n";
                        final Intent intent = new Intent(Intent.ACTION_SENDTO)
                                .setData(Uri.fromParts("mailto", "feedback@mail.example", null))
                                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback")
                                .putExtra(Intent.EXTRA_TEXT, tail);

                        // Launching the chooser can still fail when nothing handles the mail
                        // intent, in which case a short toast is shown instead.
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.menu_feedback)));
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(Main.this, "There are no email client installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Gets currently selected skin.
     *
     * @return package name of the skin app or default app package name.
     */
    private String getSkinName() {
        final String skin = this.skinStore.getSkinName();
        // Falls back to this app's package name when no skin is set, so companion apps always
        // receive a non-empty skin value.
        return StringUtils.isEmpty(skin) ? this.getPackageName() : skin;
    }

    private boolean hasNoRoots() {
        // True when Settings lists no root folders; onCreate then shows the root folder fragment
        // instead of the content.
        return Settings.getRootFolders(this).length == 0;
    }

    @Override
    protected boolean shouldBindService() {
        return this.contentReady;
    }

    public List<DrawerController.DrawerItem> buildMenuItems() {
        // A single reused intent probes whether each companion activity is installed; an entry is
        // added only when queryIntentActivities finds a default handler.
        final Intent intent = new Intent();
        final List<DrawerController.DrawerItem> items = new ArrayList<DrawerController.DrawerItem>();

        // Entries keep this order: equalizer, then save playlist and sleep timer when present,
        // then settings, a spacer, a separator and feedback last.
        items.add(new DrawerController.DrawerItem(R.string.menu_equalizer, R.drawable.menu_equalizer) {
            @Override
            public void select() {
                Main.this.startActivity(new Intent(Main.this, EqualizerActivity.class));
            }
        });

        intent.setComponent(new ComponentName("callenia.music.playlist", "callenia.music.playlist.Save"));
        if (!this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            items.add(new DrawerController.DrawerItem(R.string.menu_saveplaylist, R.drawable.menu_save) {
                @Override
                public void select() {
                    // The array is sized by getTrackCount and filled in playlist order, so that
                    // count must equal the number of tracks the playlist iterates.
                    final String[] files = new String[Main.this.getAppState().getTrackCount()];
                    int i = 0;

                    for (Track track : Main.this.getAppState().getPlaylist()) {
                        files[i++] = track.getPath();
                    }

                    // Sends the paths together with the root folders, the skin and the caller
                    // package; request code 1 marks the reply for onActivityResult.
                    final Intent intent = new Intent()
                            .setComponent(new ComponentName("callenia.music.playlist", "callenia.music.playlist.Save"))
                            .putExtra("files", files)
                            .putExtra("roots", Settings.getRootFolders(Main.this))
                            .putExtra("skin", Main.this.getSkinName())
                            .putExtra("caller", Main.this.getPackageName());

                    Main.this.startActivityForResult(intent, 1);
                }
            });
        }

        intent.setComponent(new ComponentName("callenia.music.sleep", "callenia.music.sleep.Timer"));
        if (!this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            items.add(new DrawerController.DrawerItem(R.string.menu_sleeptimer, R.drawable.menu_timer) {
                @Override
                public void select() {
                    final Intent intent = new Intent()
                            .setComponent(new ComponentName("callenia.music.sleep", "callenia.music.sleep.Timer"))
                            .putExtra("skin", Main.this.getSkinName())
                            .putExtra("caller", Main.this.getPackageName());
                    Main.this.startActivity(intent);
                }
            });
        }

        items.add(new DrawerController.DrawerItem(R.string.menu_settings, R.drawable.menu_settings) {
            @Override
            public void select() {
                Main.this.startActivity(new Intent(Main.this, Settings.class));
            }
        });
        items.add(DrawerController.SPACER);
        items.add(DrawerController.SEPARATOR);
        items.add(new DrawerController.DrawerItem(R.string.menu_feedback, R.drawable.menu_empty) {
            @Override
            public void select() {
                Main.this.showFeedbackDialog();
            }
        });

        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply to request code 1, the playlist saver, is handled.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String root = data.getStringExtra("root");
            if (root != null) {
                // A returned root folder is saved before the broadcast below goes out.
                Settings.saveRootFolder(this, root);
            }

            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the thread's message queue so it runs after this callback returns;
                    // the broadcast carries the path returned by the saver, or null if it sent
                    // none.
                    final Intent intent = new Intent("callenia.music.filelist_changed");
                    intent.putExtra("path", data.getStringExtra("path"));

                    Main.this.sendBroadcast(intent);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Next, the current page's fragment may consume it if it
        // is a BackHandler returning true. Only otherwise does it fall through to the default.
        if (this.drawerMenu != null && this.drawerMenu.isDrawerOpen()) {
            this.drawerMenu.closeDrawer();
            return;
        }

        if (adapter != null) {
            Fragment fragment = adapter.getFragment(pager.getCurrentItem());

            if (fragment instanceof BackHandler) {
                if (((BackHandler) fragment).onBackPressed()) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check permission on Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On the first launch without the permission, it is requested directly and the flag is
            // remembered; later launches without the permission show a PermissionFragment instead.
            if (this.getPreferences(MODE_PRIVATE).getBoolean("PermissionChecked", false)) {
                // When the activity is recreated from saved state, the fragment manager restores
                // the fragment already added, so it is added only on a fresh start.
                if (savedInstanceState == null) {
                    this.getFragmentManager().beginTransaction().add(android.R.id.content, new PermissionFragment()).commit();
                }
            } else {
                this.getPreferences(MODE_PRIVATE).edit().putBoolean("PermissionChecked", true).apply();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
            // Returning leaves contentReady false, so no service is bound until a restart passes
            // the gates.
            return;
        }

        if (this.hasNoRoots()) {
            if (savedInstanceState == null) {
                this.getFragmentManager().beginTransaction().add(android.R.id.content, new RootFolderFragment()).commit();
            }
            return;
        }

        // Marks the screen as built, which enables service binding through shouldBindService.
        this.contentReady = true;
        this.setContentView(R.layout.main);
        WindowResizeFixer.apply(this);

        this.adapter = new MainPagerAdapter(this);
        this.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pager.setAdapter(this.adapter);
        // Opens on the second page.
        this.pager.setCurrentItem(1);

        this.drawerMenu = new DrawerController(this, this);
        LayoutSetup.setup(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the drawer only when the main screen was built; otherwise the key is
        // handled normally.
        if (keyCode == KeyEvent.KEYCODE_MENU && this.drawerMenu != null) {
            this.drawerMenu.openDrawer();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Attached after onCreate has set the layout that holds drawer_layout; drawerMenu is null
        // when onCreate stopped at a gate.
        if (this.drawerMenu != null) {
            this.drawerMenu.attach((DrawerLayout) this.findViewById(R.id.drawer_layout));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Restart to display the correct content
        this.finish();
        // Whatever the result, the activity finishes and starts again, so onCreate reruns its
        // gates with the new permission state.
        this.startActivity(this.getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An invalid license restarts the activity, and the orientation below is still applied to
        // this instance.
        if (!LicenseCheck.isValid()) {
            this.finish();
            this.startActivity(this.getIntent());
        }

        final int orientation;
        // The orientation preference is stored as a string: -1 means unspecified, 0 landscape and
        // 1 portrait. Any other number returns without changing the orientation, and -1 is used
        // when the preference is unset.
        switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                .getString(this.getString(R.string.pref_orientation), "-1"))) {
            case -1:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case 0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 1:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                return;
        }
        this.setRequestedOrientation(orientation);
    }
}
