/*
 * Prepares the device SDK by passing it a connection string and an init-settings string.
 * initialize first asks the CCC service for the device configuration. When one comes back, the
 * composed string is also saved to a local file keyed by country, business unit and workstation.
 * When CCC returns null, the last saved string is read back from that file instead. The init
 * settings pick legacy or premium mode from the LEGACY_SYSTEM value.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerWarningException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.CashGuardConfig;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.SdkService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.Configuration;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions.CashChangerNoConfigurationException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.FileManagingConfiguration;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.ccc.CCCService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationService;

import grpc.connector.ClientCredentials;

import java.lang.invoke.MethodHandles;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeService implements SdkService {


  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final ICGCashChangerService sdk;
  private final CCCService cccService;
  private final FileManagingConfiguration fileManagingConfiguration;
  private final ClientCredentials clientCredentials;

  /**
   * Leaves every field null. initialize needs the public constructor, because it dereferences
   * cccService and sdk.
   */
  protected InitializeService() {
    this.sdk = null;
    this.clientCredentials = null;
    this.cccService = null;
    this.fileManagingConfiguration = null;
  }

  /**
   * The config directory comes from the CONFIG_DIR environment variable, then the CONFIG_DIR
   * system property, then user.home plus "/cashguard-config". For example, with no setting and
   * user.home /home/pos, it is /home/pos/cashguard-config.
   */
  public InitializeService(ICGCashChangerService sdk, ClientCredentials clientCredentials) {
    this.sdk = sdk;
    this.clientCredentials = clientCredentials;
    this.cccService = new CCCService(clientCredentials);
    var configDir = Optional
            .ofNullable(System.getenv("CONFIG_DIR"))
            .orElse(System.getProperty("CONFIG_DIR", System.getProperty("user.home") + "/cashguard-config"));
    this.fileManagingConfiguration = new FileManagingConfiguration(configDir);
  }

  @Override
  public CashGuardStateRegistry getStateRegistry() {
    return null;
  }

  @Override
  public TranslationService getTranslationService() {
    return null;
  }

  @Override
  public Logger getLogger() {
    return LOG;
  }

  /**
   * The configuration is resolved before sdk.init. So a missing configuration throws
   * CashChangerNoConfigurationException without the SDK being called, and the SDK exceptions can
   * only come from init.
   */
  public void initialize()
      throws CashChangerErrorException, CashChangerWarningException,
      CashChangerInputParamErrorException, CashChangerNoConfigurationException {
    LOG.info("Initializing CashGuard service SDK");

    String configurationString = getConfigurationString();
    String initSettings = getInitSettings();

    sdk.init(configurationString, initSettings);
  }

  /**
   * The environment variable wins over the system property, and the default is "false".
   */
  private String getInitSettings() {
    var legacySystemRaw = Optional
            .ofNullable(System.getenv("LEGACY_SYSTEM"))
            .orElse(System.getProperty("LEGACY_SYSTEM", "false"));

    // Only "1" or a case-insensitive "true" selects legacy mode. "TRUE" gives "LegacySystem:1;",
    // while "yes", "0" or an empty value give the premium string with AutoDisable.
    boolean legacySystem = "1".equals(legacySystemRaw) || "true".equalsIgnoreCase(legacySystemRaw);
    if (legacySystem) {
      LOG.info("Using LegacySystem");
      return "LegacySystem:1;";
    } else {
      LOG.info("Using Premium");
      return "LegacySystem:0;AutoDisable:1;";
    }
  }

  private String getConfigurationString()
      throws CashChangerNoConfigurationException {
    // A null result is read as CCC being unavailable and leads to the local-file path.
    CashGuardConfig configuration = cccService.getConfiguration();

    if (configuration != null) {
      LOG.info("Configuration retrieved from CCC");
      return saveAndComposeConfiguration(configuration);
    } else {
      LOG.warn("CCC unavailable, loading configuration from local file");
      return loadLocalConfiguration();
    }
  }

  /**
   * Saving under the same country, business unit and workstation keys that loadLocalConfiguration
   * uses is what lets a later start without CCC find this string.
   */
  private String saveAndComposeConfiguration(CashGuardConfig configuration) {
    String configString = composeConfigurationString(configuration.deviceAddress());

    Configuration config = new Configuration(
        CountryCode.of(clientCredentials.countryCode()),
        BusinessUnitId.of(clientCredentials.businessUnitId()),
        WorkstationId.of(clientCredentials.workstationId()), configString);
    fileManagingConfiguration.saveConfig(config);

    return configString;
  }

  private String loadLocalConfiguration() throws CashChangerNoConfigurationException {
    var loadedConfig = fileManagingConfiguration.loadConfig(CountryCode.of(clientCredentials.countryCode()),
        BusinessUnitId.of(clientCredentials.businessUnitId()),
        WorkstationId.of(clientCredentials.workstationId()));

    // Throws when nothing was ever saved for these keys, for example on a first start while CCC is
    // down.
    if (loadedConfig == null) {
      throw new CashChangerNoConfigurationException("No configuration found");
    }

    return loadedConfig.config();
  }


  /**
   * A device address of "/dev/ttyS0" gives "Type:RS232;Name:/dev/ttyS0".
   */
  private String composeConfigurationString(String deviceAddress) {
    return String.format("Type:RS232;Name:%s", deviceAddress);
  }
}
