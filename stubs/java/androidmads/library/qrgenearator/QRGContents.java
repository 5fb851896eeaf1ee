// Stand-in for the QR generator library (androidmads.library.qrgenearator.QRGContents): the kinds of content.
package androidmads.library.qrgenearator;

public final class QRGContents {
    private QRGContents() {
    }

    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";

        private Type() {
        }
    }
}
