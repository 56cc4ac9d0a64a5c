/*
 * Maps the app's resource ids onto resources of the same type and entry name in a skin package,
 * and falls back to the app's own when the skin lacks them. Every lookup first calls
 * getSkinContext, which reads the chosen skin name, reloads and checks the skin only when that
 * name changed, and caches the result. getDrawable and getBoolean rely on that call having just
 * set skinContext.
 */
package callenia.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Resolves the app's resources through the chosen skin. A skin is an installed package that holds
 * resources under the app's names; it is used only when its skin version equals the app's. With no
 * skin, or a skin that fails, the app's own resources are served.
 */
public class ResourceResolver {

    /**
     * Where the chosen skin's package name comes from, and who hears that it failed.
     */
    public interface SkinSource {
        String getSkinName();

        void onSkinError(String fileName);
    }

    private final Context context;
    private final SkinSource skinSource;
    private final int skinVersionResId;
    private String skinName;
    private Context skinContext;

    public ResourceResolver(Context context, SkinSource skinSource, int skinVersionResId) {
        this.context = context;
        this.skinSource = skinSource;
        this.skinVersionResId = skinVersionResId;
    }

    /**
     * The skin's context is loaded again whenever the chosen skin name changes. Views inflated
     * from it still load their classes through the app.
     */
    private Context getSkinContext() {
        // The name is read on every call, so choosing another skin takes effect at the next lookup
        // without any reset.
        final String name = skinSource.getSkinName();
        if (StringUtils.isEmpty(name)) {
            skinName = null;
            skinContext = null;
        } else if (!name.equals(skinName)) {
            // The name is recorded before loading, so a skin that fails is reported once and then
            // stays unused until another name is chosen.
            skinName = name;
            skinContext = null;
            try {
                final Context packageContext = context.createPackageContext(name, Context.CONTEXT_IGNORE_SECURITY);
                final Resources own = context.getResources();
                final int versionId = packageContext.getResources().getIdentifier(
                        own.getResourceEntryName(skinVersionResId), "integer", name);
                // A version id of 0 means the skin has no integer of that name; both that and a
                // different value take the same error path as a missing package.
                if (versionId == 0 || packageContext.getResources().getInteger(versionId) != own.getInteger(skinVersionResId)) {
                    throw new Resources.NotFoundException("Skin version mismatch");
                }
                skinContext = new ContextWrapper(packageContext) {
                    @Override
                    public ClassLoader getClassLoader() {
                        return context.getClassLoader();
                    }
                };
            } catch (Exception e) {
                skinSource.onSkinError(name);
            }
        }
        return skinContext;
    }

    /**
     * Gives the skin's id for the resource, or 0 when no skin is used or it lacks the resource.
     */
    private int findInSkin(int id) {
        final Context skin = getSkinContext();
        if (skin == null) {
            return 0;
        }
        final Resources own = context.getResources();
        // For example, an app id whose type is drawable and whose entry name is icon is looked up
        // as drawable icon in the skin package; getIdentifier gives 0 when it is absent.
        return skin.getResources().getIdentifier(own.getResourceEntryName(id), own.getResourceTypeName(id), skinName);
    }

    /**
     * The skin's context while a skin is used, otherwise the app's.
     */
    public Context getContext() {
        final Context skin = getSkinContext();
        return skin != null ? skin : context;
    }

    public int resolve(int id) {
        final int skinId = findInSkin(id);
        return skinId != 0 ? skinId : id;
    }

    public Drawable getDrawable(int id) {
        final int skinId = findInSkin(id);
        // skinContext is read directly because findInSkin has just refreshed it, and a nonzero
        // skinId only comes from a non-null skin context.
        return skinId != 0 ? skinContext.getResources().getDrawable(skinId) : context.getResources().getDrawable(id);
    }

    public boolean getBoolean(int id) {
        final int skinId = findInSkin(id);
        return skinId != 0 ? skinContext.getResources().getBoolean(skinId) : context.getResources().getBoolean(id);
    }

    public LayoutInflater getInflater() {
        // The app's inflater is cloned onto the skin context, so inflated layouts read the skin's
        // resources.
        return LayoutInflater.from(context).cloneInContext(getContext());
    }

    /**
     * Inflates the layout without attaching it to the parent, which only supplies layout params.
     */
    public View inflate(ViewGroup parent, int layoutId) {
        // The layout id is resolved first, because a skin id only makes sense with the skin's
        // resources, which this inflater uses.
        return getInflater().inflate(resolve(layoutId), parent, false);
    }
}
