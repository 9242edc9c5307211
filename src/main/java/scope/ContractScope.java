package scope;

public class ContractScope {
}
