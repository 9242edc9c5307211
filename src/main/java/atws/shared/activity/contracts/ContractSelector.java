package atws.shared.activity.contracts;

public class ContractSelector {
}
