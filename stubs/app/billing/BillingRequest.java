// Stand-in for the store's in-app review service (named app.billing here): a flow the store may show.
package app.billing;

public class BillingRequest {
}
