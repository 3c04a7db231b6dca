// Stand-in for the Paper API.
package io.papermc.paper.dialog;

public interface DialogResponseView {

    String getText(String key);
}
