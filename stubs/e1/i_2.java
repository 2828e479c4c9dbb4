// Stand-in for Google Play Billing (obfuscated name e1.i_2 = the parameters of a query of owned purchases).
package e1;

public class i_2 {
    public final String productType;

    private i_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public i_2 a() {
            return new i_2(productType);
        }
    }
}
