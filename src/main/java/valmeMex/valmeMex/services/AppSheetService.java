package valmeMex.valmeMex.services;

/**
 * Retrofit interface of the service API; Services creates it.
 */
public interface AppSheetService {
}
