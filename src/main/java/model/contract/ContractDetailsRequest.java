package model.contract;

public class ContractDetailsRequest {
}
