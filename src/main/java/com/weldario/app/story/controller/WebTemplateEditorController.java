/*
 * Implements IWebTemplateEditor by always returning 50 from getMaxPicSize.
 */
package com.weldario.app.story.controller;

import com.weldario.webeditor.compoment.IWebTemplateEditor;

public class WebTemplateEditorController implements IWebTemplateEditor{

    @Override
    public int getMaxPicSize() {
        return 50;
    }
}
