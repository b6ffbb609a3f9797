/*
 * Holds one page's interactive objects, together with the issue id and zero-based page index that
 * name their state files. The constructor tags each object with this page, which is how the load
 * and save tasks find an object's page and issue. Drawing is handed to the manager's ObjectPainter
 * and CrosswordRenderer.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Canvas;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectType;

import java.util.ArrayList;
import java.util.List;

public final class PageObjects {
    final InteractiveObjectManager manager;

    public final int issueId;
    public final int pageIndex;
    public final List<InteractiveObject> objects;

    protected PageObjects(InteractiveObjectManager manager, int issueId,
                          int pageIndex, List<InteractiveObject> objects) {
        this.manager = manager;
        this.issueId = issueId;
        this.pageIndex = pageIndex;
        this.objects = objects;

        for (InteractiveObject obj : objects)
            obj.setTag(this);
    }

    /**
     * Returns only crosswords that contain the point, in list order, or an empty list.
     */
    public List<InteractiveObject> hitTest(float x, float y, boolean getAll) {
        List<InteractiveObject> contains = new ArrayList<>();
        for (InteractiveObject obj : objects) {
            if (obj.contains(x, y, getAll) && obj.getType() == ObjectType.CROSSWORD)
                contains.add(obj);
        }
        return contains;
    }

    public void translateAll(int dx, int dy) {
        for (InteractiveObject obj : objects)
            obj.scaleTo(dx, dy);
    }

    public void draw(Canvas canvas) {
        if (manager.renderEnabled)
            manager.renderer.drawObjects(canvas, objects);
        // The CrosswordRenderer layer is drawn on every call, on top of the painter's overlay when
        // that is enabled.
        manager.stateStore.draw(canvas, objects);
    }

}
