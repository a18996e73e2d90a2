/*
 * Persists each configuration's text as a file in one directory and reads it back. The file name
 * is the country code, business unit and workstation joined by hyphens, plus a .config suffix. The
 * constructor creates the directory up front, so later saves and loads assume it exists. Save and
 * load both hold one per-instance lock, and both report I/O failure through their return value,
 * false or null, rather than by throwing.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.Configuration;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions.ConfigurationException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.out.ManagingConfigurationPort;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based implementation of configuration management. Stores Cashguard configurations as files
 * with unique naming based on device identity (country, business unit, workstation).
 */
public class FileManagingConfiguration implements ManagingConfigurationPort {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Root for every config file, resolved once in the constructor and never reassigned.
   */
  private final Path configDirectory;
  /**
   * One lock per instance serializes reads and writes made through this object; other instances
   * have their own lock and are not coordinated with it.
   */
  private final ReentrantLock lock = new ReentrantLock();

  public FileManagingConfiguration(String configDirectory) {
    this.configDirectory = Paths.get(configDirectory);
    LOG.info(
        "Initializing FileManagingConfiguration with directory: {}",
        this.configDirectory.toAbsolutePath());
    try {
      // Only a missing directory is created, and createDirectories also makes any missing parents;
      // a failure aborts construction with an unchecked ConfigurationException.
      if (!Files.exists(this.configDirectory)) {
        Files.createDirectories(this.configDirectory);
        LOG.info("Created configuration directory: {}", this.configDirectory.toAbsolutePath());
      } else {
        LOG.info("Configuration directory already exists: {}", this.configDirectory.toAbsolutePath());
      }
    } catch (IOException e) {
      LOG.error("Failed to create configuration directory: {}", configDirectory, e);
      throw new ConfigurationException("Could not initialize configuration directory", e);
    }
  }

  @Override
  public boolean saveConfig(Configuration configuration) {
    // Example: if the three ids render as SE, 123 and 7, the file is SE-123-7.config inside
    // configDirectory.
    String key = generateKey(configuration);
    Path filePath = configDirectory.resolve(key + ".config");

    // The path is built before locking because it needs no shared state; only the file access
    // itself is serialized.
    lock.lock();
    try {
      LOG.info("Saving configuration to: {}", filePath.toAbsolutePath());
      // Writes the whole text, creating the file or truncating and replacing an existing one.
      Files.writeString(filePath, configuration.config());
      // Files.size also runs inside the try, so an IOException from it returns false even though
      // the write already succeeded.
      LOG.info("Configuration saved successfully. File exists: {}, Size: {} bytes",
               Files.exists(filePath), Files.size(filePath));
      return true;
    } catch (IOException e) {
      LOG.error("Failed to save configuration for [{}] at path [{}]", key, filePath.toAbsolutePath(), e);
      return false;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Configuration loadConfig(
      CountryCode countryCode, BusinessUnitId businessUnitId, WorkstationId workstationId) {
    String key = generateKey(countryCode, businessUnitId, workstationId);
    Path filePath = configDirectory.resolve(key + ".config");

    lock.lock();
    try {
      // A missing or unreadable file ends in the catch below and yields null, so callers must
      // check for null.
      String content = Files.readString(filePath);
      // The returned record is rebuilt from the arguments, so only the text content comes from the
      // file.
      return new Configuration(countryCode, businessUnitId, workstationId, content);
    } catch (IOException e) {
      LOG.error("Failed to load configuration for [{}]", key, e);
      return null;
    } finally {
      lock.unlock();
    }
  }

  private String generateKey(Configuration configuration) {
    return generateKey(
        configuration.countryCode(), configuration.businessUnitId(), configuration.workstationId());
  }

  private String generateKey(
      CountryCode countryCode, BusinessUnitId businessUnitId, WorkstationId workstationId) {
    // Both overloads end here, so save and load derive the same file name for the same country,
    // business unit and workstation.
    return String.join("-", countryCode.toString(), businessUnitId.toString(), workstationId.toString());
  }
}
