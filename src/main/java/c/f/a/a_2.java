package c.f.a;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A folder picked through the tree picker, as a document.
 */
public class a_2 {
    private final Uri documentUri;

    private a_2(Uri documentUri) {
        this.documentUri = documentUri;
    }

    /**
     * The root document of the picked tree.
     */
    public static a_2 a(Context context, Uri treeUri) {
        return new a_2(DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /**
     * The document's Uri.
     */
    public Uri e() {
        return documentUri;
    }
}
